/*
 * Stores one survey question as a Realm row, its text kept under a primary-key id so each id holds
 * one question; SurveyDao.questions() queries them all.
 */
package data.realm.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A question of the app's survey (Realm class "SurveyQuestion").
 */
public class SurveyQuestion extends RealmObject {
    @PrimaryKey
    private String id;
    private String question;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
}

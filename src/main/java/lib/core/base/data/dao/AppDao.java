/*
 * Builds every DAO once, in the constructor, over the single Realm passed in, and hands out those
 * same instances for the object's life. Because all DAOs share that Realm, any rule binding the
 * Realm binds each of them. A Realm instance is confined to the thread that opened it, so an
 * AppDao is usable only on that thread. Nothing here opens or closes the Realm; whoever passed it
 * keeps that duty.
 */
package lib.core.base.data.dao;

import io.realm.Realm;

/**
 * The data root over one Realm: every DAO the app uses, each over that Realm. Callers reach some
 * DAOs under a second name (sheets(), getSheetRepository(), categories(), favorites()); those
 * accessors return the same object.
 */
public class AppDao {
    private final Realm realm;
    private final SheetDao sheetDao;
    private final CategoryDao categoryDao;
    private final UserDao userDao;
    private final EventDao eventDao;
    private final CartDao cartDao;
    private final SurveyDao surveyDao;
    private final FavoriteDao favoriteDao;
    private final WallItemDao wallItemDao;
    private final WallConfigDao wallConfigDao;
    private final MessageDao messageDao;

    /**
     * Every DAO gets the same realm. CategoryDao.queryAllowed() still builds its own UserDao over
     * it rather than using userDao.
     */
    public AppDao(Realm realm) {
        this.realm = realm;
        sheetDao = new SheetDao(realm);
        categoryDao = new CategoryDao(realm);
        userDao = new UserDao(realm);
        eventDao = new EventDao(realm);
        cartDao = new CartDao(realm);
        surveyDao = new SurveyDao(realm);
        favoriteDao = new FavoriteDao(realm);
        wallItemDao = new WallItemDao(realm);
        wallConfigDao = new WallConfigDao(realm);
        messageDao = new MessageDao(realm);
    }

    /**
     * Returns the same Realm every DAO was built over.
     */
    public Realm getRealm() {
        return realm;
    }

    public SheetDao getSheetDao() {
        return sheetDao;
    }

    public SheetDao sheets() {
        return sheetDao;
    }

    public SheetDao getSheetRepository() {
        return sheetDao;
    }

    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

    public CategoryDao categories() {
        return categoryDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public CartDao getCartDao() {
        return cartDao;
    }

    public SurveyDao getSurveyDao() {
        return surveyDao;
    }

    public FavoriteDao getFavoritesRepository() {
        return favoriteDao;
    }

    public FavoriteDao favorites() {
        return favoriteDao;
    }

    public WallItemDao getWallItemsRepository() {
        return wallItemDao;
    }

    public WallConfigDao wallConfigs() {
        return wallConfigDao;
    }

    public MessageDao messages() {
        return messageDao;
    }
}

package com.mirivia.app720.app.features.game

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.screen.TitledScreen
import com.mirivia.db.entities.Sheet

/**
 * Base of the game screens: the game sheet named by the "sheetId" argument, the game state and
 * the stored progress of the game.
 */
abstract class GameFragment : Fragment(), TitledScreen {

    enum class GameState {
        INPROCESS, // board set up or countdown running: taps are ignored
        PLAY, // taps are accepted
        WIN_OR_LOOSE // game over: replay is allowed
    }

    lateinit var mainActivity: AppActivity
    var sheet: Sheet? = null
    var gameState = GameState.INPROCESS

    val sheetId: String
        get() = arguments?.getString(ARG_SHEET_ID) ?: ""

    // Colour of the card backs and of the confetti.
    val backgroundColor: Int
        get() = mainActivity.getToolbarColor()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as AppActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loaded before the subclass builds its board from it.
        sheet = mainActivity.database.sheetDao.get(id_sheet = sheetId)
    }

    override fun title(): String = sheet?.title ?: ""

    /**
     * Clears the stored progress (score, finished flag, progress image) before a new round.
     */
    fun resetProgress() {
        sheet = mainActivity.database.sheetDao.resetGame(id_sheet = sheetId)
    }

    open fun onGameRestart() {
    }

    open fun onGameWon() {
    }

    companion object {
        private const val ARG_SHEET_ID = "sheetId"
    }
}

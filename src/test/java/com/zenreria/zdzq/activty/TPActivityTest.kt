/*
 * Robolectric tests that launch TPActivity against a local Renderer and check the actions it
 * receives, the served media bytes, the top bar and the toasts. Each launch saves the renderer's
 * description URL as the "device" preference that CastManager reads, and files in a temporary
 * folder stand for picked media. Commands run on the real CastSession worker while main-thread
 * callbacks wait in the paused looper, so waitFor alternates short sleeps with draining that
 * looper, and later advances its clock to fire delayed tasks.
 */
package com.zenreria.zdzq.activty

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.doris.media.picker.model.MediaModel
import com.frcucwhpvi.bqyqelxjyy.ogilhwkjq.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import renderer.Renderer
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TPActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * The renderer starts listening in its constructor; one is made per test and stopped after it.
     */
    private val renderer = Renderer()

    @After
    fun stopRenderer() = renderer.stop()

    /**
     * The content names the file, so fetching the cast URL shows which file was served.
     */
    private fun media(name: String) = folder.newFile(name).apply { writeText("bytes of $name") }.let { MediaModel(it.path, it.name) }

    private fun launch(type: Int, extras: Intent.() -> Unit): TPActivity {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("cast", 0).edit().putString("device", renderer.location).commit()
        val intent = Intent(app, TPActivity::class.java).putExtra("TYPE", type).apply(extras)
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(TPActivity::class.java, intent).setup().get()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Fails with "timed out" after ten seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            // Runs the callbacks CastSession posted to the main looper since the last pass.
            shadowOf(getMainLooper()).idle()
        }
    }

    /**
     * Assumes a loading dialog was shown; with none, getLatestDialog gives null.
     */
    private fun loaded() = !ShadowDialog.getLatestDialog().isShowing

    /**
     * Advances the main looper's clock and runs every task due by then, so three-second timers
     * fire without waiting.
     */
    private fun later(seconds: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun TPActivity.shows(text: String) =
        ArrayList<View>().also { binding.topBar.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    /**
     * The positive button is the second action added to the QMUIDialog.
     */
    private fun TPActivity.confirmExit() {
        onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { isFinishing }
    }

    @Test
    fun picturesAreCastInTurnEveryThreeSecondsWithAutoPlayOne() {
        val activity = launch(1) {
            putParcelableArrayListExtra("MODEL_LIST", arrayListOf(media("a.png"), media("b.png")))
            putExtra("AUTO_PLAY", 1)
        }
        assertEquals(1, activity.shows("投图片").size)
        assertNotEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        for ((cast, picture) in listOf("a.png", "b.png", "a.png").withIndex()) {
            if (cast > 0) later(3)
            // Each cast adds SetAVTransportURI and Play, so casts 0, 1 and 2 wait for 2, 4 and 6
            // actions, and also for a delayed task to be scheduled for the next turn.
            waitFor { renderer.actions.size == 2 * cast + 2 && shadowOf(getMainLooper()).nextScheduledTaskTime != Duration.ZERO }
            // The renderer's stored uri points at MediaServer, and the third fetch shows the list
            // wrapped back to a.png.
            assertEquals("bytes of $picture", URL(renderer.uri).readText())
        }
        assertTrue(loaded())
        assertEquals(listOf("SetAVTransportURI", "Play"), renderer.actions.distinct())
        activity.confirmExit()
        // Another interval plus worker time lets any further cast arrive, so Stop being last shows
        // that none did.
        later(3)
        Thread.sleep(300)
        assertEquals("Stop", renderer.actions.last())
    }

    @Test
    fun picturesStayWithoutAutoPlay() {
        launch(1) { putParcelableArrayListExtra("MODEL_LIST", arrayListOf(media("a.png"), media("b.png"))) }
        waitFor(::loaded)
        // Fifteen seconds covers five intervals, yet only the first cast appears.
        later(15)
        Thread.sleep(300)
        assertEquals(listOf("SetAVTransportURI", "Play"), renderer.actions)
    }

    @Test
    fun mutedVideoIsMutedAndItsPositionAskedAfterThreeSeconds() {
        val activity = launch(2) {
            putExtra("MODEL", media("v.mp4"))
            putExtra("IS_MUTE", true)
        }
        assertEquals(1, activity.shows("投视频").size)
        assertEquals(View.VISIBLE, activity.binding.controlBar.visibility)
        waitFor { ShadowToast.getTextOfLatestToast() == "已静音播放" && renderer.mute }
        later(3)
        waitFor { renderer.actions.last() == "GetPositionInfo" }
        // Only one position request comes after those three seconds.
        assertEquals(listOf("SetAVTransportURI", "Play", "SetMute", "GetPositionInfo"), renderer.actions)
    }

    @Test
    fun audioIsCastThenPlayPausesResumesAndMuteToggles() {
        // the renderer holds its answers until the early click is done
        val activity = synchronized(renderer) { launch(3) { putExtra("MODEL", media("s.mp3")) }.also { it.binding.play.performClick() } }
        val play = activity.binding.play
        assertEquals(1, activity.shows("投音频").size)
        assertEquals(R.mipmap.ic_audio_icon_5, shadowOf(activity.binding.cover.drawable).createdFromResId)
        waitFor { loaded() && renderer.state == "PLAYING" }
        play.performClick()
        assertEquals(R.mipmap.ic_play, shadowOf(play.drawable).createdFromResId)
        waitFor { renderer.state == "PAUSED_PLAYBACK" }
        play.performClick()
        assertEquals(R.mipmap.ic_pause, shadowOf(play.drawable).createdFromResId)
        waitFor { renderer.state == "PLAYING" }
        // The early click added no action.
        assertEquals(listOf("SetAVTransportURI", "Play", "Pause", "Play"), renderer.actions)
        activity.binding.mute.performClick()
        assertEquals("已静音", ShadowToast.getTextOfLatestToast())
        waitFor { renderer.mute }
        activity.binding.mute.performClick()
        assertEquals("取消静音", ShadowToast.getTextOfLatestToast())
        waitFor { !renderer.mute }
    }

    @Test
    fun backWhileCastingAsksThenStops() {
        val activity = launch(3) { putExtra("MODEL", media("s.mp3")) }
        waitFor(::loaded)
        activity.onBackPressed()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("是否退出投屏？", shadowOf(ask).message)
        // The negative button keeps the activity open.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertFalse(ask.isShowing || activity.isFinishing)
        activity.confirmExit()
        assertEquals("Stop", renderer.actions.last())
        val silent = launch(3) { putExtra("MODEL", media("t.mp3")) }
        waitFor(::loaded)
        // With the renderer gone, the Stop on exit fails and the error toast appears.
        renderer.stop()
        silent.confirmExit()
        assertEquals("投屏错误，请重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreachableRendererEndsTheScreenWithAnError() {
        // Stopped before launch, so the first cast cannot connect.
        renderer.stop()
        val activity = launch(2) { putExtra("MODEL", media("v.mp4")) }
        waitFor { activity.isFinishing }
        assertEquals("投屏错误，请重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyPictureListLeavesAnIdleScreenThatBackCloses() {
        val activity = launch(1) { putParcelableArrayListExtra("MODEL_LIST", arrayListOf<MediaModel>()) }
        assertEquals(1, activity.shows("投图片").size)
        assertNull(ShadowDialog.getLatestDialog())
        // The back button is the one the top bar stub adds with this text.
        activity.shows("返回").single().performClick()
        assertTrue(activity.isFinishing)
        assertTrue(renderer.actions.isEmpty())
    }
}

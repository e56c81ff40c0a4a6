/*
 * Shows a device-pairing screen inside ConnectActivity and updates its image, label and
 * instructions as sticky StatusChangeEvents arrive from the event bus. onCreateView builds the
 * layout with Anko and stores four views in lateinit fields. onActivityCreated then sets the
 * host's title and header views and registers for events, so those fields exist before any handler
 * uses them. A Connected status shows the success state and, two seconds later, moves on.
 * Connecting or AwaitConfirm shows progress, and Disconnected shows an alert that finishes the
 * activity.
 */
package com.solritec.smartnote.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.solritec.NotepadManagerStatus
import com.solritec.StatusChangeEvent
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.ConnectActivity
import com.solritec.smartnote.activity.TabActivity
import com.solritec.smartnote.util.EventBusUtils
import com.solritec.smartnote.util.PreferenceUtils
import com.solritec.smartnote.util.headContentCardLayout
import io.reactivex.Completable
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.space
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textSizeDimen
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.alert
import org.jetbrains.anko.support.v4.startActivity

class ConnectingDeviceFragment : Fragment() {

  companion object {
    @JvmField val TAG = "ConnectingDeviceFragment"
  }

  private lateinit var connectImage: ImageView
  private lateinit var connectText: TextView
  private lateinit var connectingInstruction: TextView
  private lateinit var connectedInstruction: ImageView

  /**
   * The first two blocks given to headContentCardLayout add only empty views with generated ids,
   * so all visible content comes from the third block.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = UI {
    headContentCardLayout({
      view { id = View.generateViewId() }
    }, {
      view { id = View.generateViewId() }
    }, {
      verticalLayout {
        gravity = Gravity.CENTER_HORIZONTAL

        // Each space has zero height and weight 1, so the five spaces split the leftover vertical
        // room equally between the fixed-size items.
        space().lparams(matchParent, 0, 1f)

        imageView(R.drawable.ic_notepad_confirm)

        space().lparams(matchParent, 0, 1f)

        // connectImage and connectText overlap in one FrameLayout, and both are filled only by
        // onStatusChange.
        frameLayout {
          connectImage = imageView().lparams(dip(6), dip(72)) {
            gravity = Gravity.CENTER_HORIZONTAL
          }
          connectText = textView().lparams(wrapContent, wrapContent) {
            gravity = android.view.Gravity.CENTER
            topMargin = dip(4)
          }
        }.lparams(wrapContent, wrapContent)

        space().lparams(matchParent, 0, 1f)

        imageView(R.drawable.img_pair_ble).lparams(dip(43), dip(76))

        space().lparams(matchParent, 0, 1f)

        connectingInstruction = textView("\u51fa\u73b0\u7eff\u8272\u95ea\u70c1\u706f\u65f6\n\u70b9\u6309\u624b\u5199\u672c\u4e0a\u7684\u529f\u80fd\u952e") {
          textColorResource = R.color.text_color_dark
          textSizeDimen = R.dimen.text_size_secondary
          gravity = android.view.Gravity.CENTER
        }

        // Both instruction views start visible, and the first status event hides one of them.
        connectedInstruction = imageView(R.drawable.img_connected_ok).lparams(dip(22), dip(16))

        space().lparams(matchParent, 0, 1f)
      }
    })
  }.view

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    with(activity as ConnectActivity) {
      title = "\u641c\u7d22\u667a\u80fd\u7b14\u8bb0\u672c"
      leftView?.visibility = View.VISIBLE
      rightView?.visibility = View.GONE
    }
    // Registration comes after the views are built because a sticky event is handed to the
    // subscriber during registration, and its handler writes to the lateinit fields.
    EventBusUtils.register(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    // This matches the registration in onActivityCreated, so no further status events reach this
    // fragment after it is destroyed.
    EventBusUtils.unregister(this)
  }

  /**
   * With sticky set, the last StatusChangeEvent posted before registration is replayed, so the
   * screen shows the current state on entry. Each branch posts its view changes to the UI thread.
   */
  @Subscribe(sticky = true)
  fun onStatusChange(event: StatusChangeEvent) {
    when (event.status) {
      is NotepadManagerStatus.Connected -> {
        activity?.runOnUiThread {
          connectImage.imageResource = R.drawable.img_connected_vertical
          connectText.setText("\u914d\u5bf9\u6210\u529f")
          connectingInstruction.visibility = View.GONE
          connectedInstruction.visibility = View.VISIBLE

          // After the success state has shown for 2000 ms, a true skipGuide opens TabActivity and
          // finishes this activity. A false value swaps in GuideCompleteFragment within
          // ConnectActivity.
          Completable.timer(2000, TimeUnit.MILLISECONDS).subscribe {
            if (PreferenceUtils.skipGuide) {
              startActivity<TabActivity>()
              activity?.finish()
            } else {
              (activity as? ConnectActivity)?.replaceFragment(GuideCompleteFragment(), "GuideCompleteFragment", false)
            }
          }
        }
      }
      is NotepadManagerStatus.Connecting, NotepadManagerStatus.AwaitConfirm -> {
        activity?.runOnUiThread {
          // The progress image is loaded through Glide, while the Connected branch sets a plain
          // image resource, which replaces it.
          Glide.with(connectImage).load(R.drawable.img_progress_vertical).into(connectImage)
          connectText.setText("\u914d\u5bf9\u4e2d")
          connectingInstruction.visibility = View.VISIBLE
          connectedInstruction.visibility = View.GONE
        }
      }
      is NotepadManagerStatus.Disconnected -> {
        activity?.runOnUiThread {
          alert("\u8bbe\u5907\u65ad\u5f00\u8fde\u63a5") {
            // Confirming the alert finishes the host activity, which ends the pairing flow.
            positiveButton(android.R.string.ok) { activity?.finish() }
          }.show()
        }
      }
    }
  }
}

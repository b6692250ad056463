/*
 * Shows section titles, single app cards and horizontal rows of recent apps in one RecyclerView.
 * Each row's view type comes from the runtime class of its item: a String, an App or a List.
 * Callers replace the whole list through submitItems, which also sets the compact flag that
 * binding reads. The location is read only while a card binds, so a change to it shows only after
 * the next rebind. Each List item is bound into a nested RecyclerView whose adapter shares the
 * outer card width and click callback, and every card click passes the app id to onAppClick.
 */
package com.mirivia.app720.apps

import android.graphics.Point
import android.graphics.Rect
import android.location.Location
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ItemDecoration
import androidx.recyclerview.widget.RecyclerView.State
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.mirivia.app720.helper.DistanceFormatter
import com.mirivia.app720.util.dpToPx
import com.mirivia.tribe_bnb.R
import app.model.App
import com.facebook.drawee.view.SimpleDraweeView

class AppsAdapter(
    val activity: AppsActivity,
    val onAppClick: (Long) -> Unit
) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and matched again in onCreateViewHolder, so the
     * values must stay distinct.
     */
    companion object {
        private const val TYPE_TITLE = 0
        private const val TYPE_RECENT = 1
        private const val TYPE_APP = 2
    }

    /**
     * Null until the first submitItems, and getItemCount reports 0 then, so the non-null
     * assertions in the binding methods are only reached after a submit.
     */
    var items: List<Any>? = null
        private set

    /**
     * Computed once, at construction, from the display width. Two border spaces and the gaps
     * between columns are subtracted, then the rest is divided by the column count. For example,
     * 1080 px wide, border 16, gap 8 and 2 columns gives (1080 - 32 - 8) / 2 = 520, and integer
     * division drops any remainder.
     */
    val cardWidth = activity.run {
        val spaceBetween = resources.getDimension(R.dimen.wall_card_space_between).toInt()
        val spaceBorder = resources.getDimension(R.dimen.wall_card_space_border).toInt()

        val columnCount = if (activity.resources.getBoolean(R.bool.isTablet)) {
            4
        } else {
            2
        }

        val windowManager = activity.windowManager
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        (size.x - (spaceBorder * 2) - (spaceBetween * (columnCount - 1))) / columnCount
    }

    var location: Location? = null

    var compact: Boolean = false
        private set

    /**
     * compact is assigned before notifyDataSetChanged, so every rebound row sees the new mode
     * together with the new list.
     */
    fun submitItems(items: List<Any>, compact: Boolean) {
        this.compact = compact
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items?.size ?: 0

    /**
     * Any item that is not an App, a List or a String throws, and so does the matching else branch
     * in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int =
        when (items!![position]) {
            is App -> TYPE_APP
            is List<*> -> TYPE_RECENT
            is String -> TYPE_TITLE
            else -> throw IllegalStateException()
        }

    /**
     * The cast to List<App> is unchecked, so a list holding other types fails only when an element
     * is used as an App.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder) {
            is AppViewHolder -> holder.bind(items!![position] as App)
            is TitleViewHolder -> holder.bindTitle(items!![position] as String)
            is RecentAppsHolder -> holder.bindApps(items!![position] as List<App>)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = when (viewType) {
        TYPE_APP -> {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.apps_holder_app, parent, false)

            AppViewHolder(v)
        }
        TYPE_RECENT -> {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.apps_holder_recent, parent, false)

            RecentAppsHolder(v)
        }
        TYPE_TITLE -> {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.apps_holder_title, parent, false)

            TitleViewHolder(v)
        }
        else -> throw IllegalStateException()
    }

    inner class AppViewHolder(v: View): ViewHolder(v) {
        private val establishmentLayout = v.findViewById<LinearLayout>(R.id.linearLayoutEstablishment)
        private val openButton = v.findViewById<TextView>(R.id.textViewAppOpen)
        private val nameView = v.findViewById<TextView>(R.id.textViewAppName)
        private val keywordsView = v.findViewById<TextView>(R.id.textViewAppKeywords)
        private val localityView = v.findViewById<TextView>(R.id.textViewAppLocality)
        private val distanceView = v.findViewById<TextView>(R.id.textViewAppDistance)
        private val phoneView = v.findViewById<TextView>(R.id.textViewAppPhone)
        private val imageView = v.findViewById<ImageView>(R.id.simpleDraweeApp)

        /**
         * Binding resets every view it touches, because a recycled holder may still show another
         * app's state.
         */
        fun bind(app: App) {
            nameView.text = app.name

            val locality = "${app.city}, ${app.country}"

            keywordsView.visibility = View.GONE

            localityView.text = locality

            phoneView.visibility = View.GONE

            // A distance is shown only when both the user location and the app's two coordinates
            // are present, and otherwise it is hidden.
            if (location != null) {
                val latitude = app.latitude
                val longitude = app.longitude

                if (latitude != null && longitude != null) {
                    distanceView.text = DistanceFormatter.format(itemView.context, location!!.latitude, location!!.longitude, latitude, longitude)
                    distanceView.visibility = View.VISIBLE

                    // The constraint set is cloned from the current parent on every bind because a
                    // recycled holder may have been laid out in the other mode. Each branch
                    // therefore clears the constraint that the other branch adds.
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(distanceView.parent as ConstraintLayout)

                    // Compact mode puts the distance below the locality, otherwise it sits beside it
                    if (compact) {
                        constraintSet.clear(distanceView.id, ConstraintSet.START)
                        constraintSet.connect(distanceView.id, ConstraintSet.TOP, localityView.id, ConstraintSet.BOTTOM)
                        constraintSet.applyTo(distanceView.parent as ConstraintLayout)

                        (distanceView.layoutParams as ConstraintLayout.LayoutParams).marginStart = 0
                        (distanceView.layoutParams as ConstraintLayout.LayoutParams).topMargin =
                            itemView.context.dpToPx(2f)
                    } else {
                        constraintSet.clear(distanceView.id, ConstraintSet.TOP)
                        constraintSet.connect(distanceView.id, ConstraintSet.START, localityView.id, ConstraintSet.END)
                        constraintSet.connect(distanceView.id, ConstraintSet.BASELINE, localityView.id, ConstraintSet.BASELINE)
                        constraintSet.applyTo(distanceView.parent as ConstraintLayout)

                        (distanceView.layoutParams as ConstraintLayout.LayoutParams).marginStart = itemView.context.dpToPx(6f)
                        (distanceView.layoutParams as ConstraintLayout.LayoutParams).topMargin = 0
                    }
                } else {
                    distanceView.visibility = View.GONE
                }
            } else {
                distanceView.visibility = View.GONE
            }

            // Compact cards hide the open button.
            if (compact) {
                openButton.visibility = View.GONE
            } else {
                openButton.visibility = View.VISIBLE
            }

            // An empty URL clears the image view, which may show another app's image.
            val imageUri = app.imageUrl.takeIf(String::isNotEmpty)
            if (imageUri != null) {
                imageView.setImageURI(Uri.parse(imageUri))
            } else {
                imageView.setImageURI(null)
            }

            // The id is copied to a local before the listener is set, so the click reports the app
            // from this bind.
            val id = app.id

            itemView.setOnClickListener {
                onAppClick(id)
            }
        }
    }

    /**
     * The inflated title layout's root must itself be a TextView, or the cast throws.
     */
    inner class TitleViewHolder(v: View) : ViewHolder(v) {
        fun bindTitle(title: String) {
            (itemView as TextView).text = title
        }
    }

    /**
     * The holder's root view must be a RecyclerView. Its adapter and spacing decoration are
     * created once per holder, so a rebind only swaps the list.
     */
    inner class RecentAppsHolder(private val v: View) : ViewHolder(v) {
        private val recyclerView = v as RecyclerView

        init {
            recyclerView.adapter = RecentAppsAdapter()
            recyclerView.addItemDecoration(object : ItemDecoration() {
                private val spaceBetween = activity.resources.getDimension(R.dimen.wall_card_space_between).toInt()
                private val spaceBorder = activity.resources.getDimension(R.dimen.wall_card_space_border).toInt()

                // The first item gets the border on its left and half a gap on its right. The last
                // item gets the reverse, and middle items get half a gap on each side. Two
                // neighbours therefore sit a full gap apart: with a gap of 8, that is 4 + 4. A
                // lone item takes the first branch.
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
                    super.getItemOffsets(outRect, view, parent, state)

                    val position = parent.getChildAdapterPosition(view)

                    // A view that no longer has an adapter position keeps only the offsets from
                    // super.
                    if (position != RecyclerView.NO_POSITION) {
                        val count = parent.adapter!!.itemCount

                        if (position == 0) {
                            outRect.left = spaceBorder
                            outRect.right = spaceBetween / 2
                        } else if (position == count - 1) {
                            outRect.left = spaceBetween / 2
                            outRect.right = spaceBorder
                        } else {
                            outRect.left = spaceBetween / 2
                            outRect.right = spaceBetween / 2
                        }
                    }
                }
            })
        }

        fun bindApps(apps: List<App>) {
            (recyclerView.adapter as RecentAppsAdapter).setApps(apps)
        }
    }

    /**
     * An inner class, so its holders read cardWidth and onAppClick from the enclosing adapter.
     */
    inner class RecentAppsAdapter : RecyclerView.Adapter<RecentAppsAdapter.RecentAppViewHolder>() {
        private var apps: List<App>? = null

        override fun onBindViewHolder(holder: RecentAppViewHolder, position: Int) {
            holder.bind(apps!![position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentAppViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.apps_holder_recent_app, parent, false)

            return RecentAppViewHolder(v)
        }

        fun setApps(apps: List<App>) {
            this.apps = apps
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = apps?.size ?: 0

        inner class RecentAppViewHolder(v: View) : ViewHolder(v) {
            private val imageView = v.findViewById<SimpleDraweeView>(R.id.simpleDraweeViewApp)
            private val titleView = v.findViewById<TextView>(R.id.textViewAppTitle)


            /**
             * Each recent card is forced to cardWidth when the holder is created, rather than when
             * it is bound.
             */
            init {
                val layoutParams = itemView.layoutParams
                layoutParams.width = cardWidth

                itemView.layoutParams = layoutParams
            }

            fun bind(app: App) {
                titleView.text = app.name

                // An empty URL leaves the image view as it was.
                val imageUri = app.imageUrl.takeIf(String::isNotEmpty)
                if (imageUri != null) {
                    imageView.setImageURI(Uri.parse(imageUri))
                }

                val id = app.id
                itemView.setOnClickListener {
                    onAppClick(id)
                }

            }

        }
    }
}

/*
 * Renders a sheet's content as one mixed RecyclerView list. Callers pass a list of model objects
 * through setItems, and getItemViewType maps each object's runtime class to a companion view-type
 * constant. onCreateViewHolder inflates the layout for that type, and onBindViewHolder casts the
 * item back and fills the matching inner holder. Address, website, file, mail and phone rows share
 * one holder and hand clicks to AppNavigator, MailUtils or CallHelper, while map, sheet-strip and
 * occurrence rows host their own map or nested list. The mutable sheet and isEditable fields are
 * read at bind or click time, and isGrouped plus the lazy divider drawables feed the
 * DividerProvider callbacks.
 */
package com.mirivia.app720.app.features.sheet

import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.AppNavigator
import com.mirivia.app720.app.features.sheet.SheetFragment.HeaderContent
import com.mirivia.app720.app.features.sheet.SheetFragment.SheetsListContentSheet
import com.mirivia.app720.helper.ColorHelper
import com.mirivia.app720.helper.HtmlHelper
import com.mirivia.app720.helper.CallHelper
import com.mirivia.app720.utils.AddressUtils
import com.mirivia.app720.utils.HtmlUtils
import com.mirivia.app720.utils.MailUtils
import com.mirivia.app720.utils.ViewUtils
import com.mirivia.app720.model.BodySheetInfo
import com.mirivia.app720.util.decoration.DividerProvider
import com.mirivia.tribe_bnb.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions

import com.mirivia.db.entities.Sheet
import com.mirivia.db.entities.SheetAddress
import com.mirivia.db.entities.SheetFile
import com.mirivia.db.entities.SheetKind
import com.mirivia.db.entities.SheetMail
import com.mirivia.db.entities.SheetPhone
import com.mirivia.db.entities.SheetOccurrence
import com.mirivia.db.entities.SheetWebsite
import com.mirivia.db.entities.TechSheetSection

import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

import java.util.Date
import java.util.Locale

/**
 * color tints generic rows, section rows and the map button. clientData, when non-null, is added
 * to website links and forwarded when a section is opened.
 */
class SheetContentAdapter(
    val activity: AppActivity,
    val fragment: Fragment,
    val color: Int,
    val sheetId: String,
    val clientData: String?,
    val sourceTag: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DividerProvider {

    /**
     * Null behaves as an empty list, since getItemCount returns 0. Each element must be one of the
     * eleven classes handled by getItemViewType, or that method throws.
     */
    private var items: List<out Any>? = null

    /**
     * Read lazily in three places: file clicks require sheet.isEditable, body rows compare its
     * type with FORMATTED, and occurrence holders copy its id when they are created. It should
     * therefore be assigned before items are shown.
     */
    var sheet: Sheet? = null

    /**
     * Only affects which drawable getItemDivider returns.
     */
    private var isGrouped: Boolean = false

    /**
     * Replaces the list and the grouping flag together, then triggers a full rebind of every row
     * with no per-item change notifications.
     */
    fun setItems(items: List<Any>?, isGrouped: Boolean) {
        this.items = items
        this.isGrouped = isGrouped
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int { return this.items?.size ?: 0 }

    /**
     * Dispatches on the runtime class of the item. An unknown class, or a call while items is null
     * (the safe call yields null and falls to else), throws IllegalStateException.
     */
    override fun getItemViewType(position: Int): Int {
        val i = this.items?.get(position)
        return when(i) {
            is SheetAddress -> {
                ViewTypeAddress
            }
            is SheetWebsite -> {
                ViewTypeWebsite
            }
            is SheetFile -> {
                ViewTypeFile
            }
            is SheetMail -> {
                ViewTypeMail
            }
            is SheetPhone -> {
                ViewTypePhone
            }
            is HeaderContent -> {
                ViewTypeHeader
            }
            is SheetsListContentSheet -> {
                ViewTypeSheets
            }
            is MapAddresses -> {
                ViewTypeMap
            }
            is BodySheetInfo -> {
                ViewTypeBody
            }
            is OccurrenceGrouped -> {
                ViewTypeOccurrence
            }
            is TechSheetSection -> {
                ViewTypeSection
            }
            else -> {
                throw IllegalStateException()
            }
        }
    }

    override fun onBindViewHolder(holderO: RecyclerView.ViewHolder, position: Int) {
        val i = this.items
        // Positions beyond the current list are skipped without binding anything. Each branch
        // casts the item to the class that getItemViewType paired with that holder type.
        if (i == null || position >= i.size) return
        if (holderO is BodyViewHolder) {
            val body = i[position] as BodySheetInfo
            holderO.bindBody(body.body)
        } else if (holderO is SheetsViewHolder) {
            val sheets: SheetsListContentSheet = i[position] as SheetsListContentSheet
            holderO.bindSheets(sheets)
        } else if (holderO is MapViewHolder) {
            val map: MapAddresses = i[position] as MapAddresses
            holderO.bindMap(map)
        } else if (holderO is GenericViewHolder) {
            // One holder type serves five models, so the view type is derived again to decide
            // which class to cast to.
            when (getItemViewType(position)) {
                ViewTypeAddress -> {
                    val address = i[position] as SheetAddress
                    // The address's own string is preferred, AddressUtils formatting is the
                    // fallback, and an empty string is shown if both are null.
                    var value = address.getAddress(true)
                    if (value == null) value = AddressUtils.formatAddress(address, holderO.itemView.context)
                    holderO.bindGeneric(
                        address.name,
                        value ?: "", nearMeIcon, true)
                    holderO.itemView.setOnClickListener {
                        // Coordinates are computed at click time. When toLatLng returns null, the
                        // click does nothing.
                        val coordinates = AddressUtils.toLatLng(address)
                        if (coordinates != null) {
                            AppNavigator.openMap(
                                activity,
                                sheetId,
                                sourceTag,
                                coordinates
                            )
                        }
                    }
                }
                ViewTypeWebsite -> {
                    val site = i[position] as SheetWebsite
                    // Shows value when it is non-blank, otherwise url, otherwise an empty string.
                    // For example, a value of " " with a url set displays the url.
                    holderO.bindGeneric(null, site.value.takeIf { !it.isNullOrBlank() } ?: site.url ?: "", websiteIcon, true)
                    holderO.itemView.setOnClickListener {
                        // A null url becomes an empty string. When clientData is non-null, it is
                        // added through the Uri builder as a client_data query parameter after any
                        // existing parameters. The adapter's isEditable is read when the row is
                        // clicked, not when it is bound.
                        AppNavigator.openLink(activity, site.url.orEmpty().let { if (clientData != null) Uri.parse(it).buildUpon().appendQueryParameter("client_data", clientData).build().toString() else it }, site.value, site.title, isEditable)
                    }
                }
                ViewTypeFile -> {
                    val file = i[position] as SheetFile
                    holderO.bindGeneric(null, file.value, fileIcon, true)
                    holderO.itemView.setOnClickListener {
                        // The sheet is read when the row is clicked. Both the sheet and the file
                        // must be editable, or the click is ignored.
                        val sheet = this.sheet
                        if (sheet != null && sheet.isEditable) {
                            if (file.isEditable) {
                                AppNavigator.openFile(activity, sheet, file)
                            }
                        }
                    }
                }
                ViewTypeMail -> {
                    val mail = i[position] as SheetMail
                    holderO.bindGeneric(mail.title, mail.value, emailIcon, true)
                    holderO.itemView.setOnClickListener {
                        // Null or blank addresses are ignored. Otherwise the composer is started
                        // with an empty subject and body.
                        if (mail.value.isNullOrBlank()) return@setOnClickListener
                        MailUtils.compose(activity, mail.value, "", "")
                    }
                }
                ViewTypePhone -> {
                    val phone = i[position] as SheetPhone
                    holderO.bindGeneric(phone.title, phone.value, phoneIcon, true)
                    holderO.itemView.setOnClickListener {
                        // Null or blank numbers are ignored, so CallHelper only receives non-blank
                        // values.
                        if (phone.value.isNullOrBlank()) return@setOnClickListener
                        CallHelper.call(activity, phone.value)
                    }
                }
            }
        } else if (holderO is HeaderViewHolder) {
            val content: HeaderContent = i[position] as HeaderContent
            holderO.bindHeader(content.title)
        } else if (holderO is OccurrencesViewHolder) {
            val occurrences: OccurrenceGrouped = i[position] as OccurrenceGrouped
            holderO.bindOccurrence(occurrences)
        } else if (holderO is SectionViewHolder) {
            val section: TechSheetSection = i[position] as TechSheetSection
            holderO.bindSection(section)
            // Navigation uses the constructor's sheetId and clientData together with this
            // section's id.
            holderO.itemView.setOnClickListener { AppNavigator.openSection(activity, sheetId, clientData, section.id) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // All five generic types inflate the same layout, so recycled holders can move between
            // them.
            ViewTypeAddress, ViewTypeWebsite, ViewTypeFile, ViewTypeMail, ViewTypePhone -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_sheet_content_generic_image_title_value, parent, false)
                GenericViewHolder(view)
            }
            ViewTypeHeader -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_sheet_content_header_title, parent, false)
                HeaderViewHolder(view)
            }
            ViewTypeSheets -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_sheet_content_sheets, parent, false)
                SheetsViewHolder(view)
            }
            ViewTypeMap -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_sheet_content_map_v2, parent, false)
                MapViewHolder(view)
            }
            ViewTypeBody -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_sheet_content_body, parent, false)
                BodyViewHolder(view)
            }
            ViewTypeOccurrence -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_occurrence, parent, false)
                OccurrencesViewHolder(view)
            }
            ViewTypeSection -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_sheet_content_section, parent, false)
                SectionViewHolder(view)
            }
            else -> {
                throw IllegalStateException()
            }
        }
    }

    /**
     * Each drawable is loaded from the activity on first access and then shared by every row. The
     * !! turns a null from getDrawable into a NullPointerException at that first access.
     */
    val greyDivider by lazy { ContextCompat.getDrawable(activity, R.drawable.divider_grey_medium_dark_1px)!! }
    val marginDivider by lazy { ContextCompat.getDrawable(activity, R.drawable.divider_margin_start_1px)!! }
    val sheetEndDivider by lazy { ContextCompat.getDrawable(activity, R.drawable.divider_sheet_end2)!! }

    override fun getDividerForPair(viewType1: Int, viewType2: Int): Drawable? {
        // Returns the margin divider only when viewType1 is Mail and viewType2 is Phone, or
        // viewType1 is File and viewType2 is Website. For example, the pair (Mail, Phone) gets the
        // margin divider, while (Phone, Mail) and same-type pairs get the grey one.
        return if ((viewType2 == ViewTypePhone && viewType1 == ViewTypeMail) || (viewType2 == ViewTypeWebsite && viewType1 == ViewTypeFile))
            marginDivider
        else
            greyDivider
    }
    /**
     * Every position gets the margin divider at its bottom.
     */
    override fun getBottomDivider(position: Int) = marginDivider

    override fun getTopDivider(position: Int): Drawable? {
        // Only position 1 gets a top divider. Every other position, including 0, returns null.
        return if (position == 1) greyDivider else null
    }

    override fun getItemDivider(position: Int): Drawable {
        // Grouped lists end each item with the sheet-end divider instead of the grey line.
        return if (isGrouped) sheetEndDivider else greyDivider
    }

    /**
     * Icons are loaded lazily like the dividers, and each one is a single instance shared by every
     * generic row that shows it.
     */
    val phoneIcon by lazy { ContextCompat.getDrawable(activity, R.drawable.app360_phone)!! }
    val emailIcon by lazy { ContextCompat.getDrawable(activity, R.drawable.app360_email)!! }
    val websiteIcon by lazy { ContextCompat.getDrawable(activity, R.drawable.app360_website)!! }
    val fileIcon by lazy { ContextCompat.getDrawable(activity, R.drawable.app360_file)!! }
    val nearMeIcon by lazy { ContextCompat.getDrawable(activity, R.drawable.ic_near_me_black_24dp)!! }

    /**
     * Defaults to false. It is forwarded to AppNavigator.openLink when a website row is clicked.
     */
    var isEditable: Boolean = false

    /**
     * Drawing needs two inputs: the GoogleMap from the async callback and a MapAddresses stored in
     * mapView.tag by bindMap. Both paths call updateMarkers, so whichever arrives second draws the
     * markers, and the two can arrive in either order.
     */
    inner class MapViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView), OnMapReadyCallback {

        /**
         * Set only in onMapReady. While it is null, updateMarkers returns early.
         */
        var googleMap: GoogleMap? = null
            private set

        val mapView = rootView.findViewById<MapView>(R.id.lite_listrow_map)
        private val showMapButton = rootView.findViewById<ImageView>(R.id.imageViewShowMapScreen)

        init {
            // The button background takes the adapter color and the icon is drawn white, both with
            // SRC_ATOP.
            showMapButton.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            showMapButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            if (mapView != null) {
                mapView.isClickable = false
                // Passing null means no saved map state is restored. The map is requested once for
                // each holder.
                mapView.onCreate(null)
                mapView.getMapAsync(this)
            }
        }

        /**
         * Rebuilds all markers from the tagged data. clear() drops the markers left from a
         * previous bind, because holders are recycled.
         */
        private fun updateMarkers() {
            val googleMap = this.googleMap ?: return
            val mapAddresses = this.mapView.tag as? MapAddresses ?: return
            val coordinates = mapAddresses.addresses
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            googleMap.clear()
            for (latLng in coordinates) {
                val options = MarkerOptions()
                options.position(latLng)
                googleMap.addMarker(options)
            }
            // A single point is shown at once at zoom 13 when wideZoom is set, or at zoom 15
            // otherwise.
            if (coordinates.size == 1) {
                val coordinate = coordinates[0]
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, if (mapAddresses.wideZoom) 13.0f else 15.0f))
                this.mapView?.visibility = View.VISIBLE
            } else {
                // With several points, or none, the camera is fitted to the bounds of all points
                // instead.
                val boundsBuilder = LatLngBounds.Builder()
                for (latLng in coordinates) {
                    boundsBuilder.include(latLng)
                }
                // The bounds can only be applied once the map has been laid out
                this.itemView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        try {
                            itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            // newLatLngBounds needs the map to have a size, so the call waits for
                            // layout, and the listener removes itself so it runs once. The padding
                            // is 150 pixels. With an empty list, build() throws
                            // IllegalStateException, the catch swallows it, and the visibility is
                            // left unchanged.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 150))
                            mapView?.visibility = View.VISIBLE
                        } catch (e: Exception) {
                        }
                    }
                })
            }
        }

        fun bindMap(mapAddresses: MapAddresses) {
            // The button calls the bound item's callback. The root view is tagged with this
            // holder, and the map view with the data that updateMarkers reads back.
            this.showMapButton.setOnClickListener { mapAddresses.onMapClick() }
            this.rootView.tag = this
            this.mapView.tag = mapAddresses
            updateMarkers()
        }

        override fun onMapReady(googleMap: GoogleMap?) {
            // A null map is ignored. Otherwise the maps library is initialised, the map toolbar is
            // turned off, and a do-nothing click listener is set before markers are drawn.
            if (googleMap == null) return
            MapsInitializer.initialize(activity.applicationContext)
            val uiSettings = googleMap.uiSettings
            uiSettings.setMapToolbarEnabled(false)
            googleMap.setOnMapClickListener { }
            this.googleMap = googleMap
            updateMarkers()
        }
    }

    inner class SheetsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val recyclerView : RecyclerView = itemView.findViewById(R.id.recyclerViewSheets)

        init {
            val spaceBetween = activity.resources.getDimension(R.dimen.wall_card_space_between).toInt()
            val spaceBorder = activity.resources.getDimension(R.dimen.wall_card_space_border).toInt()
            val numColumns = if (activity.resources.getBoolean(R.bool.isTablet)) 3.5F else 2.5F
            // The cell width is the display width minus both borders and numColumns gaps, divided
            // by numColumns and truncated. For example, a 1080 px width with a border of 16 and a
            // gap of 8 at 2.5 columns gives (1080 − 32 − 20) / 2.5 = 411. The fractional column
            // count leaves part of the next card visible.
            val cellWidth = ((activity.windowManager.defaultDisplay.run { val point = Point(); this.getSize(point); point }.x - (spaceBorder * 2) - (spaceBetween * numColumns)) / numColumns).toInt()
            recyclerView.adapter = SheetContentSheetsAdapter(activity, cellWidth)
            // Nested scrolling is turned off, so the horizontal strip does not take part in nested
            // scrolling with the outer list.
            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    super.getItemOffsets(outRect, view, parent, state)
                    // Views without an adapter position get no offset. The first card gets the
                    // border on its left and the last card gets it on its right, and half-gaps on
                    // facing sides add up to one full gap between cards. With a single item,
                    // position 0 matches the first branch, so its right side gets only a half-gap.
                    val position = parent.getChildAdapterPosition(view)
                    if (position == RecyclerView.NO_POSITION) return
                    val count = parent.adapter!!.itemCount - 1
                    when (position) {
                        0 -> {
                            outRect.left = spaceBorder
                            outRect.right = spaceBetween / 2
                        }
                        count -> {
                            outRect.left = spaceBetween / 2
                            outRect.right = spaceBorder
                        }
                        else -> {
                            outRect.left = spaceBetween / 2
                            outRect.right = spaceBetween / 2
                        }
                    }
                }
            })
        }

        fun bindSheets(sheetsListContentSheet: SheetsListContentSheet) {
            (this.recyclerView.adapter as SheetContentSheetsAdapter).setItems(sheetsListContentSheet.sheets, if (sheetsListContentSheet.categoryHidden) null else sheetsListContentSheet.category?.name)
        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindHeader(headerTitle: String) {
            // The header layout's root view must itself be a TextView, or this cast fails.
            val textView = this.itemView as TextView
            textView.text = headerTitle
        }
    }

    inner class GenericViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val imageView = itemView.findViewById<ImageView>(R.id.imageViewGeneric)
        private val headerView = itemView.findViewById<TextView>(R.id.textViewGenericHeader)
        private val valueView = itemView.findViewById<TextView>(R.id.textViewGenericValue)

        init {
            // The background comes from ColorHelper in the adapter color, and the value text uses
            // the same color.
            itemView.background = ColorHelper.createBackground(color)
            valueView.setTextColor(color)
        }

        fun bindGeneric(title: String?, value: String?, icon: Drawable, hasAction: Boolean) {
            // hasAction sets the row's enabled state. Every call in this adapter passes true.
            this.itemView.isEnabled = hasAction
            ViewUtils.setText(this.headerView, title)
            ViewUtils.setText(this.valueView, value)
            this.imageView.setImageDrawable(icon)
        }
    }

    inner class BodyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val bodyView = this.itemView as HtmlTextView

        init {
            // Uses a 1.2 line-spacing multiplier with no extra spacing added.
            bodyView.setLineSpacing(0f, 1.2f)
        }

        fun bindBody(body: String) {
            // The body is always passed through HtmlUtils.prepare. Sheets whose type equals
            // FORMATTED are then run through the shared formatter, and if it throws, the prepared
            // HTML is kept. Inline images are loaded by HtmlHttpImageGetter for this view.
            var htmlBody = HtmlUtils.prepare(body)
            if (sheet?.type == SheetKind.FORMATTED.value) {
                htmlBody = try {
                    HtmlHelper.formatter.format(htmlBody)
                } catch (e: Exception) {
                    htmlBody
                }
            }
            this.bodyView.setHtml(htmlBody, HtmlHttpImageGetter(this.bodyView))
        }
    }

    inner class OccurrencesViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val datesTitle = itemView.findViewById<TextView>(R.id.textViewOccurrencesDatesTitle)
        private val occurrencesList = itemView.findViewById<RecyclerView>(R.id.recyclerViewOccurrences)

        init {
            // The nested adapter is built once per holder. It captures sheet?.id at creation time,
            // using an empty string if no sheet is set, and later changes to sheet do not reach
            // it. It is tinted with the activity's toolbar colour rather than the adapter color.
            this.occurrencesList.adapter = OccurrencesAdapter(this@SheetContentAdapter.activity, this@SheetContentAdapter.fragment, this@SheetContentAdapter.activity.getToolbarColor(), this@SheetContentAdapter.sheet?.id ?: "", this@SheetContentAdapter.sheetId)
            ViewCompat.setNestedScrollingEnabled(this.occurrencesList, false)
            this.occurrencesList.addItemDecoration(object : RecyclerView.ItemDecoration() {

                // Same spacing rule as the sheet strip: a border at the outer ends and half-gaps
                // between cards.
                private val between = activity.resources.getDimension(R.dimen.wall_card_space_between).toInt()
                private val border = activity.resources.getDimension(R.dimen.wall_card_space_border).toInt()

                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    super.getItemOffsets(outRect, view, parent, state)
                    val position = parent.getChildAdapterPosition(view)
                    if (position == RecyclerView.NO_POSITION) return
                    val count = parent.adapter!!.itemCount - 1
                    when (position) {
                        0 -> {
                            outRect.left = border
                            outRect.right = between / 2
                        }
                        count -> {
                            outRect.left = between / 2
                            outRect.right = border
                        }
                        else -> {
                            outRect.left = between / 2
                            outRect.right = between / 2
                        }
                    }
                }
            })
        }

        fun bindOccurrence(occurrenceGrouped: OccurrenceGrouped) {
            // The key holds a start date and an optional end date. A single date uses the long
            // format, while a range shows "START - END" in the medium format, with both parts
            // uppercased in the default locale.
            this.datesTitle.text = when (val d = occurrenceGrouped.entry.key.second) { // format date
                null -> {
                    activity.dateFormatLong.format(occurrenceGrouped.entry.key.first).uppercase(Locale.getDefault())
                }
                else -> {
                    "${activity.dateFormatMedium.format(occurrenceGrouped.entry.key.first).uppercase(Locale.getDefault())} - ${activity.dateFormatMedium.format(d).uppercase(Locale.getDefault())}"
                }
            }
            (this.occurrencesList.adapter as OccurrencesAdapter).setItems(occurrenceGrouped.entry.value)
        }
    }

    /**
     * wideZoom only matters when there is exactly one address. onMapClick runs when the show-map
     * button is tapped.
     */
    class MapAddresses(val addresses: List<LatLng>, val wideZoom: Boolean, val onMapClick: () -> Unit)

    /**
     * Wraps one map entry that groups occurrences under their start date and optional end date.
     */
    class OccurrenceGrouped(val entry: Map.Entry<Pair<Date, Date?>, List<SheetOccurrence>>)

    inner class SectionViewHolder(view: View): RecyclerView.ViewHolder(view) {

        init {
            // Section rows share the generic rows' colored background. The layout root must be a
            // TextView for bindSection's cast.
            itemView.background = ColorHelper.createBackground(this@SheetContentAdapter.color)
        }

        fun bindSection(section: TechSheetSection) {
            (itemView as TextView).text = section.title
        }

    }

    companion object {
        /**
         * These values only need to be distinct from one another, because they are the keys shared
         * by getItemViewType, onCreateViewHolder and the divider callbacks.
         */
        const val ViewTypeMap = 15
        const val ViewTypeHeader = 7
        const val ViewTypeSheets = 6
        const val ViewTypeFile = 3
        const val ViewTypeAddress = 1
        const val ViewTypeWebsite = 2
        const val ViewTypeMail = 8
        const val ViewTypePhone = 9
        const val ViewTypeSection = 10
        const val ViewTypeOccurrence = 14
        const val ViewTypeBody = 12
    }
}

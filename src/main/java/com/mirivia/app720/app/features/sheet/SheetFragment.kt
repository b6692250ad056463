/*
 * Builds a sheet's screen. It loads the sheet named by the sheetId argument, builds an ordered
 * list of mixed content in buildItems, and hands that list to a SheetContentAdapter, which also
 * feeds a DividerDecoration. The same sheet lookup supplies the title and the favourite toggle in
 * the options menu. The order in buildItems is the order on screen: header, body, addresses with
 * their map, mails, phones, files, websites, grouped occurrences, sheets sharing a category, then
 * sections.
 */
package com.mirivia.app720.app.features.sheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.AppNavigator
import com.mirivia.app720.app.features.favorites.FavoriteToggle
import com.mirivia.app720.app.screen.TitledScreen
import com.mirivia.app720.model.BodySheetInfo
import com.mirivia.app720.util.decoration.DividerDecoration
import com.mirivia.app720.utils.AddressUtils
import com.mirivia.db.entities.Sheet
import com.mirivia.tribe_bnb.R
import shared.data.core.model.Category

/**
 * A sheet's content: its title, body, addresses with their map, mails, phones, files, websites,
 * dates grouped by period, the other sheets of its categories and its sections.
 */
class SheetFragment : Fragment(), TitledScreen {

    companion object {
        /** clientData, when given, goes with the links the sheet opens. */
        fun newInstance(sheetId: String, clientData: String? = null) = SheetFragment().apply {
            // clientData may be null. It is passed to the adapter as read back from the arguments.
            arguments = Bundle().apply { putString("sheetId", sheetId); putString("clientData", clientData) }
        }
    }

    class HeaderContent(val title: String)

    class SheetsListContentSheet(val sheets: List<Sheet>, val category: Category?, val categoryHidden: Boolean)

    /**
     * Throws when the arguments or the sheetId are missing. newInstance always sets the sheetId.
     */
    private val sheetId get() = requireArguments().getString("sheetId")!!

    /**
     * Returns an empty title when the host is not an AppActivity or the sheet is not found.
     */
    override fun title(): String = (activity as? AppActivity)?.database?.sheetDao?.findById(sheetId)?.title ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu is called and can add the favourite action.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val activity = requireActivity() as AppActivity
        // category is null, so the toggle applies to this sheet alone.
        FavoriteToggle.addTo(menu, inflater, activity, activity.database.sheetDao.findById(sheetId), null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as AppActivity
        // An unknown id leaves the inflated layout without an adapter.
        val sheet = activity.database.sheetDao.findById(sheetId) ?: return

        val adapter = SheetContentAdapter(activity, this, activity.getToolbarColor(), sheetId, requireArguments().getString("clientData"), null)
        adapter.sheet = sheet
        adapter.isEditable = sheet.isEditable
        adapter.setItems(buildItems(activity, sheet), false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerViewSheet)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerDecoration(adapter))
    }

    private fun buildItems(activity: AppActivity, sheet: Sheet): List<Any> {
        val items = mutableListOf<Any>(HeaderContent(sheet.title ?: ""))
        // A null or blank body adds no item.
        if (!sheet.body.isNullOrBlank()) items.add(BodySheetInfo(sheet.body))
        if (!sheet.isAddressesHidden) {
            items.addAll(sheet.addresses)
            // Addresses without coordinates are left off the map. The map item appears only when
            // at least one address converts, and a tap opens the map for this sheet with the first
            // coordinate.
            val coordinates = sheet.addresses.mapNotNull { AddressUtils.toLatLng(it) }
            if (coordinates.isNotEmpty()) items.add(SheetContentAdapter.MapAddresses(coordinates, false) {
                AppNavigator.openMap(activity, sheet.id, null, coordinates[0])
            })
        }
        items.addAll(sheet.mails)
        items.addAll(sheet.phones)
        items.addAll(sheet.files)
        items.addAll(sheet.websites)
        // Occurrences are sorted by start date and grouped by start and end, with the end set to
        // null when it equals the start. For example, two single-day occurrences on one date form
        // one group, while a range starting that date forms another. The groups keep start-date
        // order.
        sheet.occurrences.sortedBy { it.dateStart }
            .groupBy { Pair(it.dateStart, it.dateEnd.takeIf { end -> end != it.dateStart }) }
            .forEach { items.add(SheetContentAdapter.OccurrenceGrouped(it)) }
        for (link in sheet.categories) {
            // For each linked category, every other sheet in it is queried, with the current sheet
            // excluded by id. A category with no other sheets adds nothing.
            val sheets = activity.database.realm.where(Sheet::class.java)
                .equalTo("categories.categoryId", link.categoryId).notEqualTo("id", sheet.id).findAll()
            if (sheets.isNotEmpty()) items.add(SheetsListContentSheet(sheets, activity.database.categoryDao.findById(link.categoryId), false))
        }
        // Sections always come last.
        items.addAll(sheet.sections)
        return items
    }
}

/*
 * Shows a notes list in a RecyclerView made of header rows, global header rows, empty rows and
 * note rows, chosen by each note's type and isGlobal flag. The adapter keeps two lists:
 * originalNotesClasses holds the full data set, and notesClasses holds the rows on screen. swap
 * and swapFilter replace both lists, and filterData rebuilds the visible list from the full one
 * for a search query. Rows whose data differs from searchData are rendered as HTML so that matches
 * can be highlighted.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.text.DateFormat
import java.util.Locale

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.NoteClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.NoteTypeEnum
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnNotesClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnQuestionClickListener
import belvarel.vitaly.securitytestsmobilegazprom.services.getLinkById
import belvarel.vitaly.securitytestsmobilegazprom.services.getQuestionByGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getTextSizeSetting
import belvarel.vitaly.securitytestsmobilegazprom.services.replaceSearchHTML
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML

/**
 * notesClasses is the visible list and originalNotesClasses the full list; init appends
 * notesClasses to originalNotesClasses, so passing both non-empty duplicates entries in the full
 * list.
 */
class NotesAdapter(
    private var noteClickListener: OnNotesClickListeners,
    private var context: Context,
    private var notesClasses: MutableList<NoteClass> = mutableListOf(),
    private var deleteListener: OnNotesClickListeners? = null,
    private var linkListener: OnQuestionClickListener? = null,
    private var originalNotesClasses: MutableList<NoteClass> = mutableListOf()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These view type codes are returned by getItemViewType and turned back into layouts in
     * onCreateViewHolder.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
        private const val TYPE_EMPTY = 2
        private const val TYPE_HEAD_GLOBAL = 3
    }

    init {
        originalNotesClasses.addAll(notesClasses)
        // Stable ids come from getItemId, which uses each note's ids, so visible rows need
        // distinct ids.
        setHasStableIds(true)
    }

    fun setOnDeleteClickListener(value: OnNotesClickListeners) {
        deleteListener = value
    }

    fun setOnLinkClickListener(value: OnQuestionClickListener) {
        linkListener = value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            TYPE_HEADER -> {
                val headerView = LayoutInflater.from(parent.context).inflate(
                    R.layout.notes_header_item, parent, false
                )
                viewHolder = HeaderNotesViewHolder(headerView)
            }
            TYPE_EMPTY -> {
                val emptyView = LayoutInflater.from(parent.context).inflate(
                    R.layout.empty_item, parent, false
                )
                viewHolder = EmptyViewHolder(emptyView)
            }
            TYPE_HEAD_GLOBAL -> {
                val headerGlobalView = LayoutInflater.from(parent.context).inflate(
                    R.layout.notes_header_global, parent, false
                )
                viewHolder = HeaderNotesViewHolder(headerGlobalView)
            }
            else -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.notes_item, parent, false)
                viewHolder = ItemNotesViewHolder(itemView)
            }
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // The global check must come before the plain HEAD check, or global headers would get
            // TYPE_HEADER.
            notesClasses[position].type == NoteTypeEnum.HEAD && notesClasses[position].isGlobal ->
                TYPE_HEAD_GLOBAL
            notesClasses[position].type == NoteTypeEnum.HEAD -> TYPE_HEADER
            notesClasses[position].type == NoteTypeEnum.EMPTY -> TYPE_EMPTY
            else -> TYPE_ITEM
        }
    }

    override fun getItemCount(): Int {
        return notesClasses.size
    }

    fun getOriginalItemCount(): Int {
        // Counts every non-EMPTY row of the full list, headers included, whatever filter is
        // active; for example, 2 heads, 3 questions and 1 empty give 5.
        return originalNotesClasses.filterNot { it.type == NoteTypeEnum.EMPTY }.size
    }

    override fun getItemId(position: Int): Long {
        return notesClasses[position].ids.toLong()
    }

    /**
     * Shows every row unfiltered, but searchData is not reset here, so earlier highlighting stays
     * until filterData runs with an empty query.
     */
    fun swap(data: List<NoteClass>) {
        notesClasses.clear()
        notesClasses.addAll(data)
        originalNotesClasses.clear()
        originalNotesClasses.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Reapplies the current query to the new data so an active search survives a reload.
     */
    fun swapFilter(data: List<NoteClass>, query: String) {
        notesClasses.clear()
        notesClasses.addAll(data)
        originalNotesClasses.clear()
        originalNotesClasses.addAll(data)
        filterData(query)
    }

    /**
     * Reads the full list, so the active filter has no effect; the set merges duplicate guids and
     * may hold null.
     */
    fun getNoteGuids(): Set<String?> {
        return originalNotesClasses
            .filter { it.type == NoteTypeEnum.QUESTION && !it.isGlobal }
            .map { it.guid }.toSet()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EmptyViewHolder) {
            return
        }

        val noteClass = notesClasses[position]
        if (holder is HeaderNotesViewHolder) {
            holder.headerText.text = noteClass.data
            // Global headers are bound without a click listener.
            if (!noteClass.isGlobal) {
                holder.bind(noteClass, noteClickListener)
            } else {
                holder.bind(noteClass, null)
            }

            // The header's guid is looked up as a question, and the picture is shown only when
            // that question's linkId resolves to a link.
            val questionClass = getQuestionByGuid(context, noteClass.guid)
            if (getLinkById(context, questionClass.linkId) != null) {
                holder.descPic.visibility = View.VISIBLE
                holder.descPic.setOnClickListener {
                    linkListener?.onClick(questionClass)
                }
            } else {
                holder.descPic.visibility = View.GONE
            }
        } else {
            (holder as ItemNotesViewHolder).line.visibility = View.VISIBLE
            holder.deleteImage.visibility = View.VISIBLE
            holder.bind(noteClass, noteClickListener)

            // searchData differs from data only after filterData has inserted highlight markup,
            // and only then is the HTML path used.
            if (noteClass.data == noteClass.searchData) {
                holder.noteData.text = noteClass.data
            } else {
                setTextViewHTML(holder.noteData, noteClass.searchData)
            }
            holder.noteData.textSize = getTextSizeSetting(context)

            // Formats dateAdd with the default locale's date-time style.
            holder.noteSmallText.text = DateFormat.getDateTimeInstance().format(noteClass.dateAdd)

            holder.deleteImage.setOnClickListener {
                deleteListener?.onItemClick(noteClass)
            }
        }
    }

    fun filterData(queryInit: String) {
        // The query and each note's data are both lowercased with Locale.ROOT, so matching ignores
        // case regardless of the device language.
        val query = queryInit.lowercase(Locale.ROOT)
        notesClasses.clear()
        // An empty query brings back all rows and clears highlighting by copying data into
        // searchData.
        if (query.isEmpty()) {
            originalNotesClasses.forEach { note ->
                note.searchData = note.data
            }

            notesClasses.addAll(originalNotesClasses)
        } else {
            // A header is shown only once, right before its first matching note
            var lastHead: NoteClass? = null
            // For the full list [H1, q1 "abc", q2 "xyz", H2, q3 "abd"] and the query "ab", the
            // result is [H1, q1, H2, q3]; headers with no matching notes are dropped.
            for (noteClass in originalNotesClasses) {
                if (noteClass.type == NoteTypeEnum.HEAD) {
                    lastHead = noteClass
                    continue
                }

                // EMPTY rows are kept whatever the query is.
                if (noteClass.type == NoteTypeEnum.EMPTY) {
                    notesClasses.add(noteClass)
                    continue
                }

                if (noteClass.data.lowercase(Locale.ROOT).contains(query)) {
                    if (lastHead != null) {
                        notesClasses.add(lastHead)
                        lastHead = null
                    }
                    // Highlighting starts from the plain data, so markup from an earlier query is
                    // not carried over.
                    noteClass.searchData = noteClass.data
                    noteClass.searchData = replaceSearchHTML(query, noteClass.searchData, true)
                    notesClasses.add(noteClass)
                }
            }
        }
        // The visible list may have changed in any way, so the whole list is refreshed.
        notifyDataSetChanged()
    }
}

/*
 * Lists the entries of the projects directory in a ListFragment and handles the ways a user can
 * act on them. A plain tap reports a project's name to the host activity. A long-press starts a
 * contextual action mode for multi-select delete and rename. A floating button creates a project,
 * and an options-menu item imports projects from a folder the user picks through the document-tree
 * picker. selectedProjects is the shared state. It is passed by reference to ProjectListAdapter,
 * read by the action-mode callback, and its emptiness decides whether a tap opens or toggles. The
 * host activity must implement OnProjectSelectedListener before the fragment attaches.
 */
package nl.renvara.framedesignbase.Project

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.ListFragment
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import app.project.PrefKeys
import app.project.ProjectPaths
import app.design.Settings
import nl.renvara.framedesignbase.ActionButton
import nl.renvara.framedesignbase.AttrIds
import nl.renvara.framedesignbase.BaseActivity
import nl.renvara.framedesignbase.ButtonRes
import nl.renvara.framedesignbase.MenuIds
import nl.renvara.framedesignbase.MyApp
import nl.renvara.framedesignbase.StringIds
import nl.renvara.framedesignbase.ViewIds
import project.ProjectListAdapter
import project.SaveProject

class AFileProjectListFragment : ListFragment() {
    companion object {
        /**
         * Bundle key for checkedPosition; onSaveInstanceState writes it only when the position is
         * valid.
         */
        private val ACTIVATED_POSITION_KEY = "activated_position"
        /**
         * Placeholder used before onAttach and after onDetach, so callbacks is never null and taps
         * in those windows do nothing.
         */
        private val NO_OP_CALLBACKS: OnProjectSelectedListener = object : OnProjectSelectedListener {
            override fun onProjectSelected(id: String) {}
        }
    }

    /**
     * Set by onProjectLongClick only when the selection was empty, so it stays null until the
     * first long-press.
     */
    private var actionMode: ActionMode? = null
    /**
     * Cleared and refilled in place by reloadProjects, then handed to each new adapter.
     */
    private var projects = ArrayList<SaveProject>()
    /**
     * The same instance is shared with ProjectListAdapter and returned by getSelectedProjects, so
     * changes here are seen there without copying.
     */
    private val selectedProjects = ArrayList<SaveProject>()
    /**
     * With nothing selected, a tap opens the project through callbacks. Otherwise it toggles the
     * project in the selection and the list's check state. Example: long-press A, then tap B gives
     * two selected, so the action-mode menu is refreshed and rename hides. Tapping A and then B
     * again empties the list, which finishes the mode.
     */
    private fun handleItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // listView.adapter is the ListView's own adapter and includes the header added in
        // onViewCreated, so the clicked position maps to the right project.
        val prj = (listView.adapter.getItem(position) as SaveProject)
        if (selectedProjects.size == 0) {
            callbacks.onProjectSelected(prj.name)
        } else {
            if (!selectedProjects.contains(prj)) {
                selectedProjects.add(prj)
                listView.setItemChecked(position,true)
            } else {
                selectedProjects.remove(prj)
                listView.setItemChecked(position,false)
            }
            adapter?.notifyDataSetInvalidated()
            if (selectedProjects.size > 0) actionMode?.invalidate() else actionMode?.finish()
        }
    }

    /**
     * Replaced by the host activity in onAttach and reset in onDetach.
     */
    private var callbacks = NO_OP_CALLBACKS

    /**
     * -1 equals ListView.INVALID_POSITION, meaning no row is checked.
     */
    private var checkedPosition = -1

    /**
     * Rebuilt on every reloadProjects call; it is null until the first load.
     */
    private var adapter: ProjectListAdapter? = null

    /**
     * The OK button passes the typed name to onNewProjectNamed; the dialog has no cancel button,
     * so it is dismissed by back or an outside touch.
     */
    private fun showCreateProjectDialog(view: View) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(StringIds.newProject)
        val input = EditText(activity)
        builder.setView(input)
        builder.setPositiveButton(
            requireActivity().resources.getString(android.R.string.ok)
        ) { di, i -> onNewProjectNamed(input, di, i) }
        builder.show()
    }

    /**
     * The message is the importExistingProjects string with Settings.designName filled in; OK
     * continues to the folder picker.
     */
    private fun showImportDialog() {
        onStart()
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
        val dialogMessage =  java.lang.String.format(resources.getString(StringIds.importExistingProjects),Settings.designName)
        dialogBuilder.setMessage(dialogMessage)
        dialogBuilder.setPositiveButton(
            android.R.string.ok
        ) { di, i -> onOpenFolderClicked(di,i) }
        dialogBuilder.setNegativeButton(
            android.R.string.cancel
        ) { di, i -> onCancelClicked(di,i) }
        dialogBuilder.create().show()
    }

    /**
     * The list shows the new project only if an entry with that name then exists under the
     * projects path, because reloadProjects re-reads the directory rather than adding this object.
     */
    private fun onNewProjectNamed(input: EditText, di: DialogInterface, i: Int) {
        SaveProject(input.text.toString())
        reloadProjects()
        di.dismiss()
    }

    private fun onImportMenuClicked(item: MenuItem): Boolean {
        showImportDialog()
        return true
    }
    /**
     * Creates the projects directory if it is missing, lists its entry names, sorts them, and
     * rebuilds both projects and the adapter. A null listing gives an empty list. Any exception
     * shows a toast and finishes the host activity.
     */
    private fun reloadProjects() {
        try {
            val dir = File(ProjectPaths.projectsPath())
            dir.mkdirs()
            val projectDirs = dir.list()
            // Sort allProjects by name
            if (projectDirs != null) {
                if (projectDirs.size>1)
                    // sortKey returns the name unchanged, so the order is plain case-sensitive
                    // String order; for example "Zeta" sorts before "alpha".
                    projectDirs.sortWith { p1: String, p2: String -> compareValues(sortKey(p1), sortKey(p2)) }
            }
            projects.clear()
            if (projectDirs != null) {
                for (dirName in projectDirs) projects.add(SaveProject(dirName))
            }
            adapter = ProjectListAdapter(activity as Activity, projects,selectedProjects)
            setListAdapter(adapter)
        } catch (e: Exception) {
            Toast.makeText(activity,"SDCard error? "+e.message,Toast.LENGTH_LONG).show()
            requireActivity().finish()
        }
    }

    /**
     * Implemented by the host activity; onAttach enforces this.
     */
    interface OnProjectSelectedListener {
        fun onProjectSelected(id: String)
    }

    /**
     * INVALID_POSITION unchecks the previously stored row, while any other value checks that row.
     * Either way the value is then stored. This is called only when restoring state in
     * onViewCreated.
     */
    private fun setCheckedPosition(position: Int) {
        if (position == ListView.INVALID_POSITION) listView.setItemChecked(
            checkedPosition,
            false
        ) else listView.setItemChecked(position, true)
        checkedPosition = position
    }

    /**
     * Builds a URI under the app's external files directory and hands it to launchFolderPicker.
     * The dialog arguments are not used.
     */
    private fun onOpenFolderClicked(di : DialogInterface, i : Int){
        val uri: Uri = Uri.parse(
            StringBuilder().append(MyApp.instance.getExternalFilesDir(null)?.absolutePath)
                .append("/RenvaRa").toString()
        )
        launchFolderPicker(uri)
    }
    private fun onCancelClicked(di : DialogInterface, i : Int){
        di.cancel()
    }
    /**
     * Starts the action mode only when the selection is empty before the toggle, so the first
     * long-press opens it and later ones toggle like taps. Returning true consumes the event, so
     * no click follows.
     */
    private fun onProjectLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long) : Boolean {
        val prj = (listView.adapter.getItem(position) as SaveProject)
        if (selectedProjects.size == 0) {
            actionMode = (activity as BaseActivity).startSupportActionMode(ProjectActionModeCallback())
        }
        if (!selectedProjects.contains(prj)) {
            selectedProjects.add(prj)
            listView.setItemChecked(position,true)
        } else {
            selectedProjects.remove(prj)
            listView.setItemChecked(position,false)
        }
        if (selectedProjects.size > 0) actionMode?.invalidate() else actionMode?.finish()
        adapter?.notifyDataSetInvalidated()
        return true
    }

    /**
     * Opens the system document-tree picker with read permission. The result comes back to
     * onActivityResult, which matches the same request code 23.
     */
    fun launchFolderPicker(pickerInitialUri : Uri){
        val safFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.flags = safFlags;

        startActivityForResult(intent, 23)
    }

    /**
     * Overrides the MULTIPLE choice mode set in onActivityCreated.
     */
    fun setSelectionEnabled(enabled: Boolean) {
        listView.choiceMode = if (enabled) ListView.CHOICE_MODE_SINGLE else ListView.CHOICE_MODE_NONE
    }

    /**
     * Loads the list before listView is configured, so the adapter exists when listeners and
     * choice mode are applied.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        reloadProjects()
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        listView.setOnItemLongClickListener { parent, view, position, id -> onProjectLongClick(parent,view,position,id)
        }
        listView.setOnItemClickListener { parent, view, position, id -> handleItemClick(parent,view,position,id)
        }
        setHasOptionsMenu(true)
        ActionButton.Builder(requireActivity())
            .setIcon(ButtonRes.createProject)
            .build()
            .setOnClickListener { view ->
                showCreateProjectDialog(view)
            }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode==23 && resultCode== Activity.RESULT_OK && intent != null) {
            intent.data?.also { documentUri ->
                val directory = DocumentFile.fromTreeUri(requireContext(), documentUri)
                if (directory != null
                    && directory.isDirectory
                    && directory.name?.lowercase(Locale.getDefault())
                        .equals(Settings.designName.lowercase(Locale.getDefault()))
                ) {
                    val projectsFolder = directory.listFiles().firstOrNull() {
                        it.isDirectory
                        && it.name?.lowercase(Locale.getDefault()) == "projects"
                    }
                    // Counts copied files, not projects. For example, two projects, each with one
                    // structure holding 3 new files, report 6.
                    var nrImported = 0

                    projectsFolder?.listFiles()?.forEach { projectFolder ->
                        projectFolder.listFiles().filter {
                            it.isDirectory
                        }.forEach { structureFolder : DocumentFile ->
                            structureFolder.listFiles().filter { it.isFile}.forEach {
                                val outPath = ProjectPaths.projectsPath()+"/"+projectFolder.name+"/"+structureFolder.name + "/" +it.name

                                if (!File(outPath).exists()) {
                                    File(ProjectPaths.projectsPath() + "/" + projectFolder.name + "/" + structureFolder.name).mkdirs()

                                    // If no stream is opened, the output file is still created
                                    // empty and still counted.
                                    val instream = context?.contentResolver?.openInputStream(it.uri)
                                    FileOutputStream(outPath)
                                        .use {
                                                outstream ->
                                            instream?.use { input -> input.copyTo(outstream) }
                                            nrImported++
                                        }
                                }
                            }
                        }
                    }
                    reloadProjects()
                    Toast.makeText(requireContext(),"Succesfully imported "+nrImported+" projects",Toast.LENGTH_LONG).show()
                    super.onActivityResult(requestCode, resultCode, intent)
                } else {
                    val folderName =  Settings.designName
                    Toast.makeText(requireContext(),"Oops, You must select an existing folder named '$folderName' to import existing projects",Toast.LENGTH_LONG).show()
                }
                // Returns so the trailing super call is skipped; on success super was already
                // called above.
                return
            }
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Throws if the activity does not implement OnProjectSelectedListener, which makes the
     * requirement fail fast at attach time.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity !is OnProjectSelectedListener) throw IllegalStateException("Activity must implement fragment's callbacks.")
        callbacks = activity
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuIds.projectsMenu,menu)
        menu.findItem(ViewIds.importMenu)?.setOnMenuItemClickListener{item: MenuItem -> onImportMenuClicked(item)}
        super.onCreateOptionsMenu(menu,inflater)
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = NO_OP_CALLBACKS
    }

    /**
     * Stores checkedPosition only when it is a real row, so restoring never receives -1.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (checkedPosition != ListView.INVALID_POSITION) {
            outState.putInt(ACTIVATED_POSITION_KEY, checkedPosition)
        }
    }

    /**
     * Restores the checked row, then adds a non-selectable empty header as tall as the theme's
     * actionBarSize. The header pads the top of the list and shifts ListView positions by one.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null
            && savedInstanceState.containsKey(ACTIVATED_POSITION_KEY)) {
            setCheckedPosition(savedInstanceState.getInt(ACTIVATED_POSITION_KEY))
        }
        val tv = TypedValue()
        if (requireActivity().theme.resolveAttribute(AttrIds.actionBarSize, tv, true)) {
            val actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, this.resources.displayMetrics)
            val headerView = LinearLayout(activity)
            headerView.minimumHeight = actionBarHeight
            listView.addHeaderView(headerView, null, false)
        }

    }

    /**
     * Returns the live list rather than a copy, so callers see, and can change, the current
     * selection.
     */
    fun getSelectedProjects(): ArrayList<SaveProject> {
        return selectedProjects
    }

    /**
     * Drives the contextual menu from the selection count. Every way the mode ends goes through
     * onDestroyActionMode, which clears the selection.
     */
    inner class ProjectActionModeCallback : ActionMode.Callback {
        /**
         * Shows a toast for each selected project whose canDelete() returns false, then reloads
         * the list, clears the selection and ends the mode.
         */
        private fun onDeleteConfirmed(mode: ActionMode?, di: DialogInterface, i: Int) {
            for (prj in selectedProjects) {
                if (!prj.canDelete()) {
                    Toast.makeText(activity,"Sorry, Cannot delete "+prj.name,Toast.LENGTH_SHORT).show()
                }
            }
            reloadProjects()
            selectedProjects.clear()
            adapter?.notifyDataSetInvalidated()
            mode?.finish()
        }

        /**
         * Reloads the list, clears the selection and ends the mode without touching any project.
         */
        private fun onDeleteCancelled(mode: ActionMode?, di: DialogInterface, i: Int) {
            reloadProjects()
            selectedProjects.clear()
            adapter?.notifyDataSetInvalidated()
            mode?.finish()
        }

        /**
         * Delete asks for confirmation and shows the selection count in the message. Rename acts
         * only when exactly one project is selected and renames its directory in place. The method
         * returns true for every item.
         */
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            when (item?.itemId) {
                ViewIds.deleteItem ->
                    AlertDialog.Builder(activity).setTitle(StringIds.deleteProjects)
                        .setMessage(resources.getString(StringIds.deleteMessage, selectedProjects.size))
                        .setIcon(android.R.drawable.ic_delete)
                        .setPositiveButton(android.R.string.yes) { di: DialogInterface, i: Int ->
                            onDeleteConfirmed(mode,
                                di,
                                i
                            )
                        }
                        .setNegativeButton(android.R.string.no) { di: DialogInterface, i: Int ->
                            onDeleteCancelled(mode,
                                di,
                                i
                            )
                        }
                        .show()
                ViewIds.renameItem ->{
                    if (selectedProjects.size == 1) {
                        val renameProject = selectedProjects[0]
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle("Title")
                        val input = EditText(context)
                        input.inputType = InputType.TYPE_CLASS_TEXT
                        input.setText(renameProject.name)
                        builder.setView(input)
                        builder.setPositiveButton(
                            android.R.string.ok
                        ) { di: DialogInterface, i: Int ->
                            PrefKeys.hideKeyboard(input)
                            val oldPath = renameProject.path
                            // Keeps the parent path up to and including the last "/" and appends
                            // the typed name. For example, "/x/projects/Old" plus "New" gives
                            // "/x/projects/New". With no "/", the index becomes 0 and the new path
                            // is just the typed text.
                            var newPath = oldPath.substring(0, oldPath.lastIndexOf("/") + 1)
                            newPath += input.text
                            val src = File(oldPath)
                            val dest = File(newPath)
                            // renameTo reports failure as false. In that case a toast is shown and
                            // the action mode stays open.
                            val success = src.renameTo(dest)
                            if (success) {
                                reloadProjects()
                                adapter?.notifyDataSetInvalidated()
                                mode?.finish()
                            } else {
                                Toast.makeText(
                                    context,
                                    StringIds.renameFailed,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        builder.setNegativeButton(
                            android.R.string.cancel
                        ) { di: DialogInterface, i: Int ->
                            PrefKeys.hideKeyboard(input)
                            di.cancel()
                        }
                        builder.show()
                        // Opens the keyboard on the field after the dialog is shown; both buttons
                        // hide it again.
                        PrefKeys.showKeyboard(input)
                    }
                }
            }
            return true
        }

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            val inflater = requireActivity().menuInflater
            inflater.inflate(MenuIds.actionMode, menu)
            return true
        }

        /**
         * Clearing here resets the selection however the mode ends, whether through finish(), the
         * back button or the close button.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            selectedProjects.clear()
            adapter?.notifyDataSetInvalidated()
        }

        /**
         * Delete is shown for any selection, share is always hidden, and rename is shown only when
         * exactly one project is selected.
         */
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            menu?.findItem(ViewIds.deleteItem)?.isVisible = selectedProjects.size > 0
            menu?.findItem(ViewIds.shareItem)?.isVisible = false
            menu?.findItem(ViewIds.renameItem)?.isVisible = (selectedProjects.size == 1)
            return false
        }
    }
    /**
     * The identity key used by reloadProjects' sort.
     */
    fun sortKey(p: String): String {
        return p
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * A JavaFX list that gathers files dropped onto it, or read back from the app settings, into one
 * observable list of EssexListCellVal entries. Drag handlers normalise each path and accept only
 * files whose extension is in allowedExtensions, or folders holding such files at any depth. Every
 * path goes through addFileToList, which skips duplicates and stores the parent folder under
 * defaultChooseProp. Adding, removing, clearing and reordering call onFilesListChange.
 * allowedExtensions must be set before any drag reaches the view, because both extension checks
 * read it.
 */
package com.syrevio.core;

import javafx.scene.control.skin.VirtualFlow;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.json.JSONArray;
import org.json.JSONException;

// "deriving" the class from ListView
public class EssexListView extends ListView{
    /**
     * Backing data for the view: addFileToList installs it with setItems, and each cell receives
     * it through init.
     */
    public final ObservableList filesListData = FXCollections.observableArrayList();
    public String[] allowedExtensions;

    /**
     * Static, so it is shared by every instance. It is read only in setDefaultEvents, so a change
     * affects only views built afterwards.
     */
    public static boolean enableCellFactory = true;
    public String filesProp = "files";
    public String defaultChooseProp = "choose_dir";
    public boolean allowCellReorder = true;
    public boolean allowAutoScroll = true;

    /**
     * Called with this view after an add, a removal, a clear or onListReorder, but not after
     * sortFilesData.
     */
    EssexListEvent onFilesListChange;


    // constructor
    public EssexListView(){
        this.setDefaultEvents();
    }
    public void setAllowedExtensions(String[] extensions){
        allowedExtensions = extensions;
    }
    public void setOnFilesListChange(EssexListEvent evt){
        onFilesListChange = evt;
    }

    public void setFilesProp(String name){
        this.filesProp = name;
    }

    public void setDefaultChooseProp(String name){
        this.defaultChooseProp = name;
    }

    /**
     * Runs from the constructor, so every instance has the drag handlers.
     */
    public void setDefaultEvents(){
        if(enableCellFactory){
            this.setCellFactory(new Callback<ListView, ListCell>() {
                @Override public ListCell call(ListView view) {
                    EssexListCell cell = new EssexListCell() {
                        @Override
                        public void updateItem(Object item, boolean empty) {
                            super.updateItem(item, empty);
                            if (item != null) {
                                setText(item.toString());
                            }else{
                                setText("");
                            }
                        }
                    };
                    // Gives each cell this view and the shared data list so the cell can act on
                    // both.
                    cell.listView = EssexListView.this;
                    cell.init(filesListData);
                    return cell;
                }
            });
        }
        //Adding event listeners to know when files are dragged over and dropped
        this.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                onDragOver(event);
            }
        });

        this.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                onDragDropped(event);
            }
        });
    }

    public void onDragOver(DragEvent event){
        Dragboard db = event.getDragboard();
        // The copy mode is accepted as soon as any one dragged file qualifies. Drags without files
        // are consumed and never accepted.
        if(db.hasFiles()){
            for (File file:db.getFiles()){
                // Normalising removes "." and ".." segments, so "/a/b/../c.txt" becomes
                // "/a/c.txt". The exact-string duplicate check in addFileToList then sees one form
                // per file.
                File canonical = new File(getNormalizedFilepath(file));
                if(isFileDragable(canonical)){
                    event.acceptTransferModes(TransferMode.COPY);
                }
            }
        }else{
            event.consume();
        }
    }
    public String getNormalizedFilepath(File file){
        try {
            return file.getAbsoluteFile().toPath().normalize().toString();
        }catch (Exception e){
            EssexApp.logger.error(EssexApp.getStackTrace(e));
        }
        // Reached only when normalising throws; the plain absolute path is used instead.
        return file.getAbsolutePath();
    }
    public void onDragDropped(DragEvent event){

        Dragboard db = event.getDragboard();
        if (db.hasFiles()) {
            for (File file : db.getFiles()) {
                File canonical = new File(getNormalizedFilepath(file));
                if (isFileDragable(canonical)) {
                    if (canonical.isDirectory()) {
                        // For extensions {"mp3","wav"} the pattern is ".+\.(mp3|wav)$", which is
                        // case-sensitive and needs at least one character before the dot. Because
                        // of DirectoryFileFilter.DIRECTORY, subfolders are searched at every
                        // depth.
                        Collection<File> files = FileUtils.listFiles(
                                canonical,
                                new RegexFileFilter(".+\\.(" + EssexApp.strJoin(allowedExtensions, "|") + ")$"),
                                DirectoryFileFilter.DIRECTORY
                        );
                        Iterator<File> i = files.iterator();

                        while (i.hasNext()) {
                            File f = i.next();
                            this.addFileToList(f);
                        }
                    } else {
                        this.addFileToList(canonical);
                    }
                }
            }
        }

        // Marked completed even when no file was added.
        event.setDropCompleted(true);
        event.consume();

    }

    /**
     * A folder qualifies if its tree holds at least one name matching the extension pattern. A
     * plain file qualifies if EssexApp.getExtension exactly equals one allowed entry.
     */
    public boolean isFileDragable(File file){
        if(file.isDirectory()){
            Collection<File> files = FileUtils.listFiles(
                    file,
                    new RegexFileFilter(".+\\.("+ EssexApp.strJoin(allowedExtensions, "|")+")$"),
                    DirectoryFileFilter.DIRECTORY
            );
            if(files.size() > 0)
                return true;
            return false;
        }
        String ext=EssexApp.getExtension(file.getName());

        for(String extension:allowedExtensions) {
            if (extension.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public hook for code that reorders the items, so the listener fires after a reorder too.
     */
    public void onListReorder(){
        if(this.onFilesListChange != null){
            this.onFilesListChange.call(this);
        }
    }

    public void removeSelected(){
        // Copies the selection first, because removing items changes the live selected-items list.
        ObservableList selectedElms = FXCollections.observableArrayList(
                this.getSelectionModel().getSelectedItems()
        );
        if(selectedElms.size() > 0){
            // Once addFileToList has run, the items are filesListData itself, so this also removes
            // the entries from the shared data.
            this.getItems().removeAll(selectedElms);
            this.getSelectionModel().clearSelection();
            if(this.onFilesListChange != null){
                this.onFilesListChange.call(this);
            }
        }
    }

    public void addFileToList(File file){
        Iterator<EssexListCellVal> i = this.filesListData.iterator();
        while (i.hasNext()) {
            // Compares each stored full name with file.toString(). A path that is already present
            // returns before any settings change or listener call.
            String item = i.next().getFullName();
            if(item.equals(file.toString())){
                return;
            }
        }
        this.filesListData.add(new EssexListCellVal(file));
        this.setItems(this.filesListData);

        // Remembers the folder of the last added file. Settings are written only when it differs
        // from the stored value.
        String dir = file.getParentFile().toString();
        String current_dir = EssexApp.settings.get(this.defaultChooseProp);
        if(!dir.equals(current_dir)){
            EssexApp.settings.set(this.defaultChooseProp, dir);
        }

        if(this.onFilesListChange != null){
            this.onFilesListChange.call(this);
        }
    }

    public void cleanUp(){
        this.filesListData.clear();
        // Clears both lists, because the view may hold items that are not filesListData.
        this.getItems().clear();
        if(this.onFilesListChange != null){
            this.onFilesListChange.call(this);
        }
    }

    /**
     * Stores each entry's full name in display order as a JSON array under filesProp.
     * loadListFromSettings reads that array back.
     */
    public void saveListInSettings(){
        ObservableList items = this.getItems();
        JSONArray list = new JSONArray();
        Iterator<EssexListCellVal> i = items.iterator();
        while (i.hasNext()) {
            EssexListCellVal cell = i.next();
            list.put(cell.getFullName());
        }
        EssexApp.settings.set(this.filesProp, list);
    }

    public VirtualFlow getVirtualFlow(){
        // A CSS type lookup; it returns null when no node matches.
        return (VirtualFlow) this.lookup("VirtualFlow");
    }
    public void loadListFromSettings(){
        JSONArray files = EssexApp.settings.getArray(this.filesProp);
        if(files != null){
            for (int i=0;i < files.length();i++){
                try {
                    String name = files.get(i).toString();
                    File file = new File(name);
                    // Missing paths and folders are logged and skipped. Each kept file goes
                    // through addFileToList, so duplicates are dropped, the default folder is
                    // updated and the listener fires once per file.
                    if(file.exists() && !file.isDirectory())
                        this.addFileToList(file);
                    else{
                        EssexApp.logger.error(
                                "Bad file loaded from settings, it doesn't exist or is directory... skipping... "
                                        + file.toString()
                        );
                    }
                }catch (JSONException e){
                    // A bad index is logged and the loop continues with the next entry.
                    EssexApp.logger.error("Cannot find index in settings files list: " + i);
                }
            }
        }
    }


    /**
     * Sorts by each entry's toString with the WindowsExplorerComparator, then reverses the result
     * for descending order. The sort does not call the change listener.
     */
    public void sortFilesData(boolean isDesc){
        Collections.sort(this.filesListData, new Comparator<EssexListCellVal>()
        {
            private final Comparator<String> NATURAL_SORT = new EssexFileSorter.WindowsExplorerComparator();
            @Override
            public int compare(EssexListCellVal o1, EssexListCellVal o2)
            {
                return NATURAL_SORT.compare(o1.toString(), o2.toString());
            }
        });

        if(isDesc) {
            Collections.reverse(this.filesListData);
        }
    }

    public void setAllowCellReorder(boolean allowance){
        this.allowCellReorder = allowance;
    }

    public void setAllowAutoScroll(boolean allowance){
        this.allowAutoScroll = allowance;
    }

    /**
     * Read by other code to decide whether dragging cells to reorder them is allowed.
     */
    public boolean getAllowCellReorder(){
        return this.allowCellReorder;
    }
}

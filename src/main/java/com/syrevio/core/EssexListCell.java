/*
 * A list cell that lets the user reorder a list's items by drag and drop. Each time the cell is
 * given a new index, changed() attaches drag handlers if the list view allows reordering. A drag
 * start saves the view's selected indices in a static list that all cells share. Drag-over draws a
 * top or bottom border and accepts LINK transfers. The drop moves the selected values to this
 * cell's index, then notifies the list view and clears its selection. init() must be called and
 * listView must be set before the cell's index changes.
 */
package com.syrevio.core;

import javafx.scene.control.skin.VirtualFlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * Class for managing cell logic inside EssexListView object
 *
 */
public class EssexListCell extends ListCell implements ChangeListener<Number> {

    /**
     * Key under which the dragged cell's index is put on the dragboard.
     */
    public static DataFormat dataFormat = new DataFormat( "cell" );

    private ObservableList
            items
            ;
    public EssexListView
            listView
            ;
    /**
     * Static, so the cell where a drag starts and the cell that gets the drop see the same list;
     * it stays null until a drag is first detected.
     */
    public static List<Integer>
            selectedIndexes
            ;
    public static String
            styleOnDragOverTop =
                "-fx-border-color: blue transparent transparent transparent; -fx-border-width: 2px;"
            ,styleOnDragOverBottom =
                "-fx-border-color: transparent transparent blue transparent; -fx-border-width: 2px;"
            ,styleOnDragOverClear =
                "-fx-border-color: transparent transparent transparent transparent;"
            ;
    /**
     * Set on each drag-over and read on drop: true only when the pointer is in the lower half of
     * the last item, so the drop goes after it.
     */
    public boolean
            dropElmAsListLast = false
            ;
    /**
     * Sets main objects for which movement logic to be applied
     *
     * @param itemList
     */
    public void init( ObservableList itemList ){
        items = itemList;
        // Makes changed() run each time the list view moves this cell to another index, so the
        // handlers follow the cell's current row.
        indexProperty().addListener( this );
    }

    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

        // Cells past the end of the list get no new handlers on this change.
        if( getIndex() < items.size() && listView.getAllowCellReorder() ){

            setOnDragExited( new EventHandler<DragEvent>() {
                @Override
                public void handle(DragEvent evt) {
                    setStyle( styleOnDragOverClear );
                }
            });

            setOnDragOver( new EventHandler<DragEvent>() {
                @Override
                public void handle(DragEvent evt) {

                    if( getIndex() > items.size() ){
                        return;
                    }

                    if( listView.allowAutoScroll ){

                        // While dragging over the last two or first two visible cells, the list
                        // scrolls by half a cell height toward hidden rows.
                        VirtualFlow flow = listView.getVirtualFlow();
                        int firstVisible = flow.getFirstVisibleCell().getIndex();
                        int lastVisible = flow.getLastVisibleCell().getIndex();

                        if( ( getIndex() == lastVisible || getIndex() == lastVisible-1 ) && items.size() > lastVisible ){
                            flow.scrollPixels( getHeight() / 2 );
                        }

                        if( ( getIndex() == firstVisible || getIndex() == firstVisible+1 ) && getIndex() > 0 ){
                            flow.scrollPixels( -getHeight() / 2 );
                        }

                    }

                    // Only LINK drags that started from an EssexListView are accepted, and never
                    // onto a cell that is itself selected.
                    if( evt.getGestureSource() instanceof EssexListView && evt.getTransferMode() == TransferMode.LINK ){
                        if( selectedIndexes.size() > 0 && !selectedIndexes.contains( getIndex() ) ){

                            // For example, with a cell height of 24 and a pointer y of 15 on the
                            // last item, 15 > 12, so the bottom border is shown.
                            dropElmAsListLast = evt.getY() > getHeight() / 2 && getIndex() == items.size()-1;

                            if( dropElmAsListLast ){
                                setStyle( styleOnDragOverBottom );
                            }else{
                                setStyle( styleOnDragOverTop );
                            }

                            // Without this acceptance the drop handler below is never called.
                            evt.acceptTransferModes( TransferMode.LINK );
                        }
                    }
                }
            });

            /**
             * Main logic implemented below
             *
             */

            setOnDragDropped(new EventHandler<DragEvent>() {
                @Override
                public void handle(DragEvent dragEvent) {

                    if( dragEvent.getGestureSource() instanceof EssexListView && dragEvent.getAcceptedTransferMode() == TransferMode.LINK ){

                        if( selectedIndexes.size() > 0 && !selectedIndexes.contains( getIndex() ) && getIndex() <= items.size() ){

                            Integer index = getIndex();
                            Integer firstIndex = selectedIndexes.get(0);

                            List<EssexListCellVal> values = new ArrayList<>();

                            for( Integer selectedIndex : selectedIndexes ){
                                values.add( (EssexListCellVal) items.get( selectedIndex ) );
                            }

                            // minElm is the smallest selected index, which tells whether the move
                            // goes down or up.
                            int minElm = firstIndex;

                            for( Integer i : selectedIndexes ){
                                if( i < minElm ){
                                    minElm = i;
                                }
                            }

                            // Moving down, as in [A,B,C,D] with B dropped on D (index 3): removing
                            // B gives [A,C,D] and inserting at 2 gives [A,C,B,D], so B lands just
                            // before D.
                            if( minElm <= index && !dropElmAsListLast ){

                                for( EssexListCellVal val : values ){
                                    items.remove( val );
                                    items.add( index > 0 ? index-1 : index , val );
                                }

                            }else{

                                // Moving up, each value is inserted at the same index, so
                                // reversing keeps their order. For [A,B,C,D] with C,D dropped on
                                // 1, inserting D and then C gives [A,C,D,B].
                                if( minElm > index ){
                                    Collections.reverse( values );
                                }

                                for( EssexListCellVal val : values ){
                                    items.remove( val );
                                    items.add( index, val );
                                }

                            }

                            listView.onListReorder();
                            // The selected indices no longer match the moved items, so the
                            // selection is cleared.
                            listView.getSelectionModel().clearSelection();

                        }

                    }

                }
            });

            setOnDragDetected(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {

                    Dragboard db = getListView().startDragAndDrop( TransferMode.LINK );
                    // The selection is saved when the drag starts; the drop handler reads this
                    // list and not the dragboard content.
                    selectedIndexes = listView.getSelectionModel().getSelectedIndices();
                    ClipboardContent content = new ClipboardContent();

                    content.put( dataFormat, getIndex() );
                    db.setContent(content);
                    event.consume();

                }
            });

        }

    }

}

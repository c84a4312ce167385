/*
 * Interface for the events of a drag inside a folder: item drop with its starting index, drag view
 * changes, slot moves, leaving the folder and icon rebuilds.
 */
package app.drag;

import android.view.View;

import app.gl.dialog.AppDetail;

public interface DragListener {
   void onItemSelected(AppDetail item);

   void onItemDropped(AppDetail item, int originalIndex);

   void onDragViewCreated(View view);

   void onDragViewRemoved(View view);

   void onFolderPageChanged(int fromIndex, int toIndex);

   void onExitFolder(FolderDragController controller);

   void rebuildFolderIcon(String id);
}

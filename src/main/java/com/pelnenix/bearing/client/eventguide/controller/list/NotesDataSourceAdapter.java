/*
 * Shows the user's notes (CompassItem) as list rows, each with the note text, the time since its
 * last update, and the name of the item the note refers to. Each row is built once through a
 * MyNotesListItemView holder kept in the view's tag, then rebound on every getView. Two listener
 * classes handle taps: with no selection active, a tap opens a URL through Navigator (the note's
 * own URL or its context's URL), and otherwise it toggles selection; a long press always toggles.
 * Every toggle goes through toggleSelection, whose notifyDataSetChanged redraws the list and then
 * calls the handler's notifyCallback.
 */
package com.pelnenix.bearing.client.eventguide.controller.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledTextView;

public class NotesDataSourceAdapter extends ADataSourceAdapter {
	
	/**
	 * Per instance, so each adapter and its click listeners use the handler that adapter was
	 * constructed with.
	 */
	private ListItemSelectionHandler<CompassItem> handler;
	
	public NotesDataSourceAdapter(ListItemSelectionHandler<CompassItem> handler) {
		super();
		this.handler = handler;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Unlike the notifications adapter, the model here holds CompassItem objects directly,
        // with no ListItem wrapper.
        CompassItem notification = ((CompassItem) getModel().getItem(position));
        MyNotesListItemView row;

        // The holder is kept in the view's tag, so a recycled row skips inflation and the view
        // lookups.
        if (convertView == null){
        	row = new MyNotesListItemView(this);
            convertView = row.initView(parent);
            convertView.setTag(row);
        } else {
            row = (MyNotesListItemView) convertView.getTag();
        }
        // Rebinding also attaches new listeners that hold the current item, so a recycled row
        // never acts on the note it showed before.
        row.setupView(notification);

        // The highlight is set both ways so that a recycled row does not keep the previous item's
        // selected state.
        if (convertView.findViewById(R.id.cc_my_notes_card_container) != null){
            
            if (handler != null && !handler.isEmpty() && handler.containsItem(notification)){
                ((View)convertView.findViewById(R.id.cc_my_notes_card_container)).setSelected(true);
            } else {
                ((View)convertView.findViewById(R.id.cc_my_notes_card_container)).setSelected(false);
            }
        }
        return convertView;
    }
    
    /**
     * Toggles the selection, then notifies, so the highlights redraw and the handler's callback
     * runs.
     */
    public void toggleSelection(CompassItem item) {
    	handler.toggleSelection(item);
    	notifyDataSetChanged();
    }
    
    /**
     * Runs notifyCallback on every data change, not only on selection toggles.
     */
    @Override
    public void notifyDataSetChanged() {
    	super.notifyDataSetChanged();
    	handler.notifyCallback();
    }
    
    public static class MyNotesListItemView {
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_notes;

        private View noteView;
        private StyledTextView noteText;
        private StyledTextView notificationTimeElapsed;
        private StyledTextView noteContext;
        private NotesDataSourceAdapter adapter;

        public MyNotesListItemView(NotesDataSourceAdapter adapter) {
            this.adapter = adapter;
        }

        public View initView(ViewGroup parent){
            noteView = LayoutInflater.from(parent.getContext()).inflate(LAYOUT_RESOURCE_ID, null);
            // prepare all the views
            noteText = (StyledTextView) noteView.findViewById(R.id.cc_my_notes_text);
            notificationTimeElapsed = (StyledTextView) noteView.findViewById(R.id.cc_my_notes_time_elapsed);
            noteContext = (StyledTextView) noteView.findViewById(R.id.cc_my_notes_context);
            return noteView;
        }

        public void setupView(CompassItem compassItem) {
            this.noteText.setText(compassItem.getMessage());
            this.noteText.setTag(compassItem);
            // One listener instance serves both click and long click, on the text and on the
            // elapsed-time label.
            MyNotesClick click = new MyNotesClick(adapter, compassItem);
            this.noteText.setOnClickListener(click);
            this.noteText.setOnLongClickListener(click);
            
            this.notificationTimeElapsed.setText(DateUtility.getElapsedTimeInSmartFormat(compassItem.getUpdatedAt()));
            this.notificationTimeElapsed.setOnClickListener(click);
            this.notificationTimeElapsed.setOnLongClickListener(click);
            
    		String itemName = SocialSharingHandler.getSharedItemName(compassItem.getEntityTableName(),
    																compassItem.getEntityRecordOid());
            // A null name is shown as an empty string, which clears any name left over from a
            // recycled row.
            this.noteContext.setText((itemName == null) ? "" : itemName);
            MyNotesContextClick contextClick = new MyNotesContextClick(adapter, compassItem);
            this.noteContext.setOnClickListener(contextClick);
            this.noteContext.setOnLongClickListener(contextClick);
        }
        
    } 

    /**
     * Reads the outer adapter's private handler directly. A short tap on a note opens the note's
     * URL when nothing is selected, and toggles selection otherwise.
     */
    public static class MyNotesClick implements View.OnClickListener, View.OnLongClickListener {
    	NotesDataSourceAdapter adapter;
    	CompassItem item;
    	MyNotesClick(NotesDataSourceAdapter adapter, CompassItem item) {
    		this.item = item;
    		this.adapter = adapter;
    	}
    	
		@Override
		public void onClick(View v) {

			String compassItemOid = item.getOid();
			// A note without an oid ignores short taps entirely.
			if(compassItemOid != null) {
	            if(adapter.handler.isEmpty()) {
					String nxUrl = SocialSharingHandler.getNxUrlForNote(compassItemOid);
					if (nxUrl != null) {
						Navigator.getInstance().openUrl(nxUrl, v.getContext());
					}
	            } else {
	            	adapter.toggleSelection(item);
	            }
			}
		}

		@Override
		public boolean onLongClick(View v) {
			adapter.toggleSelection(item);
			// Returning true consumes the long press, so no click event follows it.
			return true;
		}
    }
    
    /**
     * Handles taps on the context label, which names the item the note refers to.
     */
    public static class MyNotesContextClick implements View.OnClickListener, View.OnLongClickListener {

    	NotesDataSourceAdapter adapter;
    	CompassItem item;
    	MyNotesContextClick(NotesDataSourceAdapter adapter, CompassItem item) {
    		this.item = item;
    		this.adapter = adapter;
    	}

		@Override
		public void onClick(View v) {
			String tableName = item.getEntityTableName();
			String oid = item.getEntityRecordOid();

			// Looks up the referenced record through the model class mapped from its table name.
			// If the record is not found, a short tap does nothing, whether or not a selection is
			// active.
			SyncObject targetDetailObject = SyncObject.findFirstByOid(EntityMetadata.modelClassForTableName(tableName), oid);
			if (targetDetailObject != null) {
				if (adapter.handler.isEmpty()) {
					String nxUrl = SocialSharingHandler.getNxUrlForContext(tableName, oid);
					if (nxUrl != null) {
						Navigator.getInstance().openUrl(nxUrl, v.getContext());	
					}
				} else {
					adapter.toggleSelection(item);
				}
			}
		}

		@Override
		public boolean onLongClick(View v) {
			adapter.toggleSelection(item);
			return true;
		}
    }

}

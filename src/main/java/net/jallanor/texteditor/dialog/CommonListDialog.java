/*
 * Shows a titled OK/Cancel dialog whose body is a vertical RecyclerView of rows, each with a check
 * mark and a title. show creates the dialog through CommonDialog, asks the subclass's loadItems to
 * fill a fresh list, wraps that list in ItemListAdapter and then calls showDialog. Tapping a row
 * reports its list position and ItemData to the listener and dismisses the dialog. The OK and
 * Cancel buttons carry no listeners, so they report nothing.
 */
package net.jallanor.texteditor.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.dialog.UtilAlertDialog;

public abstract class CommonListDialog extends CommonDialog {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView.Adapter mAdapter;

    //---------------------------------------------------------------------------------------------
    //interface
    //---------------------------------------------------------------------------------------------
    public interface OnItemSelectListener {
        public void onItemSelect(int position, ItemData itemData);
    }

    /**
     * One row. Its id is chosen by the subclass and need not equal the row's position; checked
     * controls whether the check mark is visible.
     */
    public class ItemData{
        int id;
        boolean checked;
        String title;

        public ItemData(int id, boolean checked, String title) {
            this.id = id;
            this.checked = checked;
            this.title = title;
        }

        public int getID(){
            return id;
        }

        public String getTitle(){
            return title;
        }
    }

    //---------------------------------------------------------------------------------------------
    //Constructor
    //---------------------------------------------------------------------------------------------
    public CommonListDialog(Activity activity, PreferenceDataUtil preferenceDataUtil) {
        super(activity, preferenceDataUtil);
    }

    //---------------------------------------------------------------------------------------------
    //Public Methods
    //---------------------------------------------------------------------------------------------
    public void show(int titleResID, OnItemSelectListener listener) {
        UtilAlertDialog alertDialog = createDialog();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_common_list, null);
        alertDialog.create(titleResID, view,
                R.string.common_ok, null,
                R.string.common_cancel, null);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.dialog_common_list_recycle_view);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        ArrayList<ItemData> items = new ArrayList<ItemData>();
        // Subclasses append to this empty list. The order in which they add rows is the order
        // shown and the positions reported.
        loadItems(items);
        mAdapter = new ItemListAdapter(items, listener, alertDialog);
        mRecyclerView.setAdapter(mAdapter);

        showDialog();
    }

    //---------------------------------------------------------------------------------------------
    //Protected Methods
    //---------------------------------------------------------------------------------------------
    protected abstract void loadItems(ArrayList<ItemData> items);

    //---------------------------------------------------------------------------------------------
    // Adapter
    //---------------------------------------------------------------------------------------------
    public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder>{
        /**
         * Shared with the click handler, which looks up the tapped row here by position.
         */
        ArrayList<ItemData> items;
        OnItemSelectListener listener;
        UtilAlertDialog dialog;

        public ItemListAdapter(ArrayList<ItemData> items, OnItemSelectListener listener, UtilAlertDialog dialog){
            this.items = items;
            this.listener = listener;
            this.dialog = dialog;
        }

        @Override
        public int getItemCount(){
            return items.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            ItemData item = items.get(position);
            // Rows are recycled, so visibility must be set in both branches; INVISIBLE keeps the
            // check mark's space in the layout.
            if (item.checked){
                holder.mCheckImageView.setVisibility(View.VISIBLE);
            }else{
                holder.mCheckImageView.setVisibility(View.INVISIBLE);
            }
            holder.mTitleTextView.setText(item.title);
            holder.mLinearLayout.setTag(Integer.valueOf(position));
            // The click handler reads this tag to find its row, so it must be refreshed on every
            // bind; otherwise a recycled view would report its old position.
            holder.rootView.setTag(Integer.valueOf(position));

        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.item_common_list, parent, false);
            ItemViewHolder viewHolder = new ItemViewHolder(view);
            return viewHolder;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder{
            public LinearLayout mLinearLayout;
            public ImageView mCheckImageView;
            public TextView mTitleTextView;
            View rootView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;

                mLinearLayout = (LinearLayout)itemView.findViewById(R.id.item_common_list_layout);

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Position comes from the tag set at bind time. In the file dialogs, which
                        // add a none row first, position 0 is that row with id -1, and position 3
                        // is the file with id 2.
                        int position = ((Integer) view.getTag()).intValue();
                        if (listener != null) {
                            listener.onItemSelect(position, items.get(position));
                        }
                        // The listener has already seen the selection when the dialog closes, so
                        // the dismiss hook from showDialog runs after it.
                        dialog.dismiss();
                    }
                });
                // Makes the whole row able to take focus and clicks.
                rootView.setFocusable(true);
                rootView.setClickable(true);

                mCheckImageView = (ImageView)itemView.findViewById(R.id.item_common_list_check_imageView);
                mTitleTextView = (TextView)itemView.findViewById(R.id.item_common_list_title_textView);
            }
        }
    }

}

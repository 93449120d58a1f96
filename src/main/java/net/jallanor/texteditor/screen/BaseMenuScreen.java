/*
 * Abstract base for list-style menu screens. Subclasses supply a title, fill the item list, may
 * add a footer, and react to taps. onCreateView inflates the layout, applies colors from
 * preferences, registers page-up and page-down shortcut keys, and binds a RecyclerView to one
 * shared list of MenuItemData through MenuItemListAdapter. Item rows pass key events to
 * doShortCutKey. Taps store the row in selectPosition before calling the subclass. While the
 * progress overlay is visible, key-down events are consumed without running any action.
 */
package net.jallanor.texteditor.screen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.screen.shortcut.SHORT_CUT_KEY_KIND;
import net.jallanor.texteditor.screen.shortcut.ShortCutKeyAction;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.texteditor.util.PreferenceDataUtil.ColorType;
import net.jallanor.texteditor.util.ShortCutKeyData;

public abstract class BaseMenuScreen extends BaseTextEditorScreen {

    // 選択中の位置　初期は０
    int selectPosition = 0;

    private View mRootLayout;
    private LinearLayout mProgressLayout;
    private ProgressBar mProgressBar;
    private TextView mTitleTextView;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    private TextView mNoDataTextView;

    private int mTitleColor;
    private int mSummaryColor;
    private int mBarBackgroundColor;
    private int mBarTitleColor;
    private PreferenceDataUtil mPreferenceDataUtil;

    /**
     * This same list instance is handed to the adapter. Subclasses that change it later must call
     * refreshAdapter for the change to show.
     */
    private ArrayList<MenuItemData> mItemDataList;

    private LinearLayout mFootLinearLayout;

    /**
     * Holds one action per shortcut kind; setUpShortCutKey clears and refills it.
     */
    private HashMap<SHORT_CUT_KEY_KIND, ShortCutKeyAction> mShortCutKey = new HashMap<SHORT_CUT_KEY_KIND, ShortCutKeyAction>();

    public ArrayList<MenuItemData> getItemDataList(){
        return this.mItemDataList;
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException when the list is empty or selectPosition is
     * out of range.
     */
    public MenuItemData getSelectMenuItemData(){
        return this.mItemDataList.get(this.selectPosition);
    }

    public int getSelectPosition(){
        return this.selectPosition;
    }

    /**
     * 項目をタップ時
     * @param index
     * @param itemData
     */
    public abstract void onItemSelect(int index, MenuItemData itemData);

    /**
     * 項目を長押し時
     * @param index
     * @param itemData
     */
    public void onItemLongSelect(int index, MenuItemData itemData){ };

    /**
     * Called once, inside onCreateView, with an empty list for the subclass to fill before the
     * adapter is built.
     */
    public abstract void onLoadItemList(ArrayList<MenuItemData> itemDataList);

    /**
     * Returning null hides the title bar.
     */
    public abstract String onLoadTitle();

    /**
     * Returning null, the default, leaves the footer area empty.
     */
    public View onLoadFooterView(LayoutInflater inflater){ return null; }

    @Override
    public void onCreate(Object object) {
        // The preference helper is created here because onCreateView reads colors and shortcut
        // settings from it.
        super.onCreate(object);

        // preferneceDataUtilの準備
        this.mPreferenceDataUtil = new PreferenceDataUtil(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        super.onCreateView(inflater);

        this.mRootLayout = inflater.inflate(R.layout.screen_base_menu, null);

        // Order matters here: setUpBackColor writes to the freshly inflated root, and loadColors
        // must run before the title colors are applied and before the adapter creates holders that
        // read the color fields.
        this.setUpBackColor();

        this.loadColors();

        this.setUpShortCutKey();

        // プログレス
        this.mProgressLayout = (LinearLayout)this.mRootLayout.findViewById(R.id.screen_base_menu_progress_layout);
        // An empty click listener makes the overlay clickable, so taps that land on it are
        // consumed instead of passing through.
        this.mProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        this.mProgressBar = (ProgressBar) this.mRootLayout.findViewById(R.id.screen_base_menu_progress_bar);

        // 画面のタイトル
        this.mTitleTextView = (TextView)this.mRootLayout.findViewById(R.id.screen_base_menu_title_view);
        String title = this.onLoadTitle();
        if (title == null) {
            this.mTitleTextView.setVisibility(View.GONE);
        } else {
            this.mTitleTextView.setText(title);
        }
        this.mTitleTextView.setBackgroundColor(this.mBarBackgroundColor);
        this.mTitleTextView.setTextColor(this.mBarTitleColor);


        // 一覧の準備
        this.mRecyclerView = (RecyclerView)this.mRootLayout.findViewById(R.id.screen_base_menu_recycle_view);

        this.mLinearLayoutManager = new LinearLayoutManager(getActivity());
        this.mRecyclerView.setLayoutManager(this.mLinearLayoutManager);
        // Adds a divider below every row, using the theme's list divider drawable.
        this.mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // データの取得
        this.mItemDataList = new ArrayList<MenuItemData>();

        // データの読み込み
        this.onLoadItemList(this.mItemDataList);

        // Adapatarを初期化して、RecyclerViewにセット
        this.mAdapter = new MenuItemListAdapter(this.mItemDataList);
        MenuItemListAdapter adapter = (MenuItemListAdapter)this.mAdapter;
        this.mRecyclerView.setAdapter(adapter);


        // データなしのテキストビュー
        this.mNoDataTextView = (TextView)this.mRootLayout.findViewById(R.id.screen_base_menu_no_data_view);

        // The empty or non-empty choice is made only here. Later changes through refreshAdapter do
        // not switch between the no-data text and the list.
        if( this.mItemDataList.size() == 0 ) {
            this.mNoDataTextView.setVisibility(View.VISIBLE);
            this.mRecyclerView.setVisibility(View.GONE);
        }else{
            this.mNoDataTextView.setVisibility(View.GONE);
            this.mRecyclerView.setVisibility(View.VISIBLE);
        }

        this.mFootLinearLayout = (LinearLayout)this.mRootLayout.findViewById(R.id.screen_base_menu_foot_layout);
        View footerView = onLoadFooterView(inflater);
        if (footerView != null) {
            this.mFootLinearLayout.addView(footerView);
        }


        return this.mRootLayout;
    }

    protected PreferenceDataUtil getPreferenceDataUtil(){
        return this.mPreferenceDataUtil;
    }

    protected boolean isProgressShowing(){
        // doShortCutKey uses this to swallow keys while loading.
        return this.mProgressLayout.getVisibility() == View.VISIBLE;
    }

    protected void refreshAdapter(){
        // The adapter shares mItemDataList, so this redraws every row from its current contents.
        this.mAdapter.notifyDataSetChanged();
    }
    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }

    protected void setUpBackColor(){
        // 背景色の設定
        int alpha = this.mPreferenceDataUtil.getAlpha();
        int backColor = this.mPreferenceDataUtil.getColorData(ColorType.MENU_BACKGROUND).get();
        // Same alpha-replacement rule as the menu background: the RGB comes from MENU_BACKGROUND
        // and the alpha from the stored alpha.
        this.mRootLayout.setBackgroundColor(
                Color.argb(alpha, Color.red(backColor) , Color.green(backColor), Color.blue(backColor)));
    }

    protected void loadColors() {

        //ここから色情報

        // 通常項目用の色読み込み
        this.mTitleColor = this.mPreferenceDataUtil.getColorData(ColorType.MENU_TITLE).get();
        this.mSummaryColor = this.mPreferenceDataUtil.getColorData(ColorType.MENU_SUMMARY).get();

        // バー用の色の読み込み
        this.mBarBackgroundColor = this.mPreferenceDataUtil.getColorData(ColorType.MENU_BAR_BACKGROUND).get();
        this.mBarTitleColor = this.mPreferenceDataUtil.getColorData(ColorType.MENU_BAR_TITLE).get();
    }

    /**
     * Both the overlay and the bar are toggled. GONE removes the overlay from layout entirely, so
     * it no longer blocks clicks.
     */
    protected void setProgressVisible(boolean b){
        if ( b == true ){
            this.mProgressLayout.setVisibility(View.VISIBLE);
            this.mProgressBar.setVisibility(View.VISIBLE);
        }else{
            this.mProgressLayout.setVisibility(View.GONE);
            this.mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the map from current preferences. Both actions are created from the horizontal
     * variant of their shortcut settings.
     */
    private void setUpShortCutKey(){
        this.mShortCutKey.clear();

        // ページをあげる
        ShortCutKeyData moveUpActionData = mPreferenceDataUtil
                .getShortCutSettingData(SHORT_CUT_KEY_KIND.MOVE_PAGE_UP).getOfHorizontal();
        this.mShortCutKey.put(SHORT_CUT_KEY_KIND.MOVE_PAGE_UP, new ShortCutKeyActionPageUp( moveUpActionData ));
        // ページをさげる
        ShortCutKeyData moveDownActionDataOfVertical = mPreferenceDataUtil
                .getShortCutSettingData(SHORT_CUT_KEY_KIND.MOVE_PAGE_DOWN).getOfHorizontal();
        this.mShortCutKey.put(SHORT_CUT_KEY_KIND.MOVE_PAGE_DOWN, new ShortCutKeyActionPageDown( moveDownActionDataOfVertical ));

    }

    /**
     * Returns true when the event is consumed. Only ACTION_DOWN is handled. While progress is
     * showing, every key-down is consumed with no action. Otherwise the first action whose key
     * code and Ctrl/Alt state match exactly runs; map iteration order decides which one wins if
     * two share a binding.
     */
    private boolean doShortCutKey(KeyEvent event){
        // 押下かどうか
        int action = event.getAction();
        // Key-up and repeat-multiple events are left to default handling.
        if( action != KeyEvent.ACTION_DOWN ){
            return false;
        }

        if (this.isProgressShowing()){
            return true;
        }

        // ショートカットキー
        int keyCode = event.getKeyCode();
        // Ctrl
        boolean ctrlKey = (event.getMetaState() & KeyEvent.META_CTRL_ON) != 0;
        // ALT
        boolean altKey = (event.getMetaState() & KeyEvent.META_ALT_ON) != 0;

        Iterator<ShortCutKeyAction> it = this.mShortCutKey.values().iterator();
        while(it.hasNext()){
            ShortCutKeyAction shortCutKeyAction = it.next();
            // Modifier state must match exactly. An action bound without Ctrl does not fire for
            // Ctrl plus the same key.
            if( shortCutKeyAction.getKeyCode() == keyCode && shortCutKeyAction.isCtrlPress() == ctrlKey && shortCutKeyAction.isAltPress() == altKey){
                shortCutKeyAction.onAction();
                return true;
            }
        }
        return false;
    }

    /**
     * Subclasses override this to return true so that the row at selectPosition is drawn as
     * selected.
     */
    protected boolean isSelectionHighlighted(){
        return false;
    }

    /**
     * Scrolls back by one screenful and focuses the row just above the previous top. For example,
     * with rows 10 to 17 visible, range is 7, row 3 is scrolled to the top and row 9 gets focus.
     * With rows 4 to 12 visible, the target is clamped to 0 and row 3 gets focus. When row 0 is
     * already visible, nothing scrolls and row 0 gets focus.
     */
    private class ShortCutKeyActionPageUp extends ShortCutKeyAction {
        private Handler mHandler = new Handler(Looper.getMainLooper());
        private int mNewFocusPosition;

        public ShortCutKeyActionPageUp(ShortCutKeyData data){
            super(data);
        }

        @Override
        public void onAction() {
            int firstView = mLinearLayoutManager.findFirstVisibleItemPosition();
            int lastView = mLinearLayoutManager.findLastVisibleItemPosition();

            if( firstView == 0 ){
                this.mNewFocusPosition = 0;
            }else{
                int range = lastView - firstView;
                this.mNewFocusPosition = firstView - range;
                if( this.mNewFocusPosition < 0 ){
                    this.mNewFocusPosition = 0;
                }

                mLinearLayoutManager.scrollToPositionWithOffset(this.mNewFocusPosition, 0);

                this.mNewFocusPosition = firstView - 1;

                if( this.mNewFocusPosition < 0 ){
                    this.mNewFocusPosition = 0;
                }
            }
            // Posted to the main looper so the lookup runs after this key handling, giving the
            // scroll a chance to lay out the target row. If no holder is bound at that position,
            // focus does not change.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(mNewFocusPosition);
                    if( holder != null ) {
                        View itemView = holder.itemView;
                        itemView.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * When the last item is already visible, it gets focus with no scroll. Otherwise the row after
     * the last visible one is clamped to the final index, scrolled to the top and focused. For
     * example, with 30 items and rows 10 to 17 visible, row 18 moves to the top and is focused.
     */
    private class ShortCutKeyActionPageDown extends ShortCutKeyAction {
        private Handler mHandler = new Handler(Looper.getMainLooper());
        private int mNewFocusPosition;

        public ShortCutKeyActionPageDown(ShortCutKeyData data){
            super(data);
        }

        @Override
        public void onAction() {
            int firstView = mLinearLayoutManager.findFirstVisibleItemPosition();
            int lastView = mLinearLayoutManager.findLastVisibleItemPosition();

            if( lastView == mAdapter.getItemCount()-1 ){
                this.mNewFocusPosition = mAdapter.getItemCount()-1;
            }else{
                this.mNewFocusPosition = lastView + 1;
                if( (mAdapter.getItemCount()-1) < this.mNewFocusPosition ){
                    this.mNewFocusPosition = mAdapter.getItemCount()-1;
                }

                mLinearLayoutManager.scrollToPositionWithOffset(this.mNewFocusPosition, 0);
            }
            // Deferred for the same reason as in page-up: the target holder usually exists only
            // after the scroll has been laid out.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(mNewFocusPosition);
                    if( holder != null ) {
                        View itemView = holder.itemView;
                        itemView.requestFocus();
                    }
                }
            });

        }
    }

    /**
     * Theme attribute list used to look up the platform list divider drawable.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable mDivider;

        public DividerItemDecoration(Context context) {
            // Reads the divider drawable from the context's theme, then recycles the TypedArray
            // straight away, as TypedArray requires.
            final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            mDivider = styledAttributes.getDrawable(0);
            styledAttributes.recycle();
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            drawVertical(c, parent);
        }

        /**
         * Draws one divider under each attached child, spanning the parent's width inside its
         * padding. Its top sits at the child's bottom plus the child's bottom margin, and its
         * height is the drawable's intrinsic height.
         */
        public void drawVertical(Canvas c, RecyclerView parent) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves room below every item, the last one included, so the divider drawn in
            // onDraw does not overlap the next row.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }

    }


    public class MenuItemListAdapter extends RecyclerView.Adapter<BaseMenuScreen.MenuItemListAdapter.ItemViewHolder>{
        ArrayList<MenuItemData> items;

        /**
         * Keeps the list reference passed in, so changes to the screen's list show up after
         * notifyDataSetChanged.
         */
        public MenuItemListAdapter(ArrayList<MenuItemData> items) {
            this.items = items;
        }

        /**
         * 項目の数
         * @return
         */
        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * 項目のViewHolderの生成
         * @param parent
         * @param viewType
         * @return
         */
        @Override
        public BaseMenuScreen.MenuItemListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.base_menu_item, parent, false);

            return new ItemViewHolder(view);
        }

        /**
         * 項目のレイアウトの読み込み
         * @param holder
         * @param position
         */
        @Override
        public void onBindViewHolder(BaseMenuScreen.MenuItemListAdapter.ItemViewHolder holder, int position) {
            // Holders are recycled, so every field set below must be set for each position.
            MenuItemData itemData = MenuItemListAdapter.this.items.get(position);

            // 選択中の背景色とする
            if ( BaseMenuScreen.this.isSelectionHighlighted() ) {
                // Selected state is only written when highlighting is on. Otherwise the row keeps
                // whatever selected state it had before.
                holder.itemView.setSelected(BaseMenuScreen.this.selectPosition == position);
            }

            // キーリスナーの追加
            holder.itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return doShortCutKey(event);
                }
            });

            // 画像
            if( itemData.getImageResourceID() != 0 ) {
                holder.mImageLinearLayout.setVisibility(View.VISIBLE);
                holder.mImageView.setImageResource(itemData.getImageResourceID());
                if( itemData.isImageVisible() == true ) {
                    holder.mImageView.setVisibility(View.VISIBLE);
                }else{
                    holder.mImageView.setVisibility(View.INVISIBLE);
                }
            }else{
                holder.mImageLinearLayout.setVisibility(View.GONE);
            }

            // タイトル
            holder.mTitleTextView.setText(itemData.mTitle);

            // 概要
            if ( itemData.getSummary() != null) {
                holder.mSummaryTextView.setText(itemData.getSummary());
                holder.mSummaryTextView.setVisibility(View.VISIBLE);
            } else {
                holder.mSummaryTextView.setVisibility(View.GONE);
            }

            // 左余白
            holder.rootView.setPadding(itemData.getLeftPadding(),0,0,0);

            // The click listeners read this tag, so it must be refreshed on every bind to match
            // the row's current position.
            holder.rootView.setTag(Integer.valueOf(position));
        }


        /**
         * 項目レイアウトのViewHolder
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder{
            View rootView;
            public TextView mTitleTextView;
            public ImageView mImageView;
            public TextView mSummaryTextView;
            public LinearLayout mImageLinearLayout;

            /**
             * Listeners are attached once per holder and read the position tag when clicked, so
             * they follow recycling.
             */
            public ItemViewHolder(View itemView) {
                super(itemView);
                this.rootView = itemView;

                this.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 項目のタップ関係
                        int index = ((Integer)v.getTag()).intValue();
                        // This check guards against a stale tag after the list has shrunk and
                        // before the rows have been rebound.
                        if ( index < MenuItemListAdapter.this.items.size()) {
                            BaseMenuScreen.this.selectPosition = index;
                            BaseMenuScreen.this.onItemSelect(index, MenuItemListAdapter.this.items.get(index));
                        }
                    }
                });

                this.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // 項目のタップ関係
                        int index = ((Integer)v.getTag()).intValue();
                        if ( index < MenuItemListAdapter.this.items.size()) {
                            BaseMenuScreen.this.selectPosition = index;
                            BaseMenuScreen.this.onItemLongSelect(index, MenuItemListAdapter.this.items.get(index));
                        }
                        // Returning true consumes the long press, so no tap is delivered after it.
                        return true;
                    }
                });

                // Makes the rows focusable, which key navigation, the key listener and the page
                // shortcuts' requestFocus all rely on.
                this.rootView.setFocusable(true);

                // 選択色の反映
                StateListDrawable stateListDrawable = BaseMenuScreen.this.mPreferenceDataUtil.getSelectorColorDrawable();
                this.rootView.setBackground(stateListDrawable);

                this.mImageLinearLayout = (LinearLayout)itemView.findViewById(R.id.base_menu_item_image_layout);
                this.mImageView = (ImageView)itemView.findViewById(R.id.base_menu_item_image_image);

                this.mTitleTextView = (TextView)itemView.findViewById(R.id.base_menu_item_title);
                // Colors are read when the holder is created, so loadColors must have run before
                // the adapter inflates any rows.
                this.mTitleTextView.setTextColor(BaseMenuScreen.this.mTitleColor);

                this.mSummaryTextView = (TextView)itemView.findViewById(R.id.base_menu_item_image_summary);
                this.mSummaryTextView.setTextColor(BaseMenuScreen.this.mSummaryColor);

            }
        }
    }

    // menu情報をまとめたデータ,ID情報とタイトルと概要を持つ
    public class MenuItemData{
        private int mID;
        /**
         * A value of 0 means no image; the two shorter constructors always pass 0.
         */
        private int mImageResourceID;
        private boolean mImageVisible;
        private String mTitle;
        private String mSummary;
        private Object mExtra;
        /**
         * Applied as the row's left padding in onBindViewHolder. It can be changed only through
         * setLeftPadding.
         */
        private int mLeftPadding = 0;

        public MenuItemData(int id, String title){
            this(id, 0, false, title, null, null);
        }
        public MenuItemData(int id, String title, String summary, Object extra){
            this(id, 0, false, title, summary, extra);
        }

        /**
         * The full constructor; every shorter constructor delegates to it with defaults of no
         * image and a null summary or extra.
         */
        public MenuItemData(int id, int imageResourceID, boolean imageVisible, String title,String summary, Object extra){
            this.mID = id;
            this.mImageResourceID = imageResourceID;
            this.mImageVisible = imageVisible;

            this.mTitle = title;
            this.mSummary = summary;
            this.mExtra = extra;
        }

        public MenuItemData(int id, String title, Object extra){
            this(id, 0, false, title, null, extra);
        }


        /**
         * Opaque payload that subclasses attach to an item and read back in their selection
         * handlers.
         */
        public Object getExtra(){
            return mExtra;
        }


        public int getID() {
            return mID;
        }

        public int getImageResourceID() { return this.mImageResourceID;}

        public int getLeftPadding() { return this.mLeftPadding; }

        public String getSummary(){ return this.mSummary; }

        public String getTitle(){ return this.mTitle;}

        public boolean isImageVisible() { return this.mImageVisible; }

        /**
         * The setters do not notify the adapter, so call refreshAdapter after changing an item
         * that is already shown.
         */
        public void setID(int ID){
            this.mID = ID;
        }

        public void setLeftPadding(int leftPadding){
            this.mLeftPadding = leftPadding;
        }

        public void setSummary(String summary){
            this.mSummary = summary;
        }

        public void setTitle(String title){
            this.mTitle = title;
        }
    }



}

/*
 * Lets the user pick local images and videos to fill a list of required media slots, either
 * several at once or a single one. Media is loaded as image directories and then video directories
 * into two lists, and currentDirectories points at one of them to drive the directory list, the
 * three-column grid and the empty-state text. In multi-select mode each grid click fills the first
 * free slot of the image, video or mixed group, and the bottom cart mirrors what was added.
 * Confirming sends any videos to the video editor and finishes when its result returns. updateCart
 * must run after the view is created, because it uses the adapters and the cart list.
 */
package com.belribex.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.activity.VideoEditActivity;
import com.belribex.templateandroid.entity.media.MediaCartInfo;
import com.belribex.templateandroid.entity.media.MediaDirectory;
import com.belribex.templateandroid.entity.media.MediaHelper;
import com.belribex.templateandroid.entity.media.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The three slot groups hold the very MediaCartInfo objects passed to updateCart, so filling or
 * clearing a slot here changes the caller's list as well.
 */
public class MediaPickFragment extends BaseFragment2 {

    // ==================== 常量 ====================

    private static final int REQUEST_VIDEO_EDIT = 100; // 跳转视频编辑页

    /**
     * Values accepted by switchTab; any other value shows both tabs.
     */
    private static final int TAB_ALL   = 1; // 仅显示"全部" Tab
    private static final int TAB_VIDEO = 2; // 仅显示"视频" Tab

    // ==================== 回调接口 ====================

    /**
     * 选择结果回调
     */
    public interface MediaPickListener {

        /** 单选完成，返回选中的单个素材 */
        void onSingleSelected(MediaInfo item);

        /** 多选完成 */
        void onFinished();

        /** 返回上一页 */
        void onBack();
    }

    // ==================== 内部类：素材配置组 ====================

    /**
     * 素材配置组，管理一组 MediaCartInfo 槽位
     * <p>每种素材类型（图片/视频/混合）各对应一个实例，
     * 统一处理添加、填充、移除、计数等操作</p>
     */
    static final class MediaCartGroup {

        /** 素材配置信息列表（每个列表项对应一个素材槽位） */
        List<MediaCartInfo> carts = new ArrayList<>();

        /**
         * 获取配置列表大小（应选数量）
         */
        final int slotCount() {
            // Counts slots whether they are filled or not, so this is the number required rather
            // than the number chosen; countFilled gives the number chosen.
            return carts.size();
        }

        /**
         * 清空所有配置
         */
        final void clear() {
            carts.clear();
        }

        /**
         * 添加配置
         *
         * @param cartInfo 素材配置项
         */
        final void addCart(MediaCartInfo cartInfo) {
            carts.add(cartInfo);
        }

        /**
         * 计算已选中数量（已填充槽位数）
         *
         * @return 已选中数量
         */
        final int countFilled() {
            // Walks every slot on each call; a slot counts as soon as it holds any MediaInfo.
            int count = 0;
            for (MediaCartInfo cart : carts) {
                if (cart.getMediaInfo() != null) {
                    count++;
                }
            }
            return count;
        }

        // ==================== 核心业务方法 ====================

        /**
         * 填充一个空槽位
         *
         * <p>为素材设置当前槽位的图层时长，然后放入该槽位</p>
         *
         * @param item 待填充的素材
         */
        final void fillSlot(MediaInfo item) {
            // Slots fill front to back, so after compactSlots the filled ones stay contiguous.
            // When every slot is full nothing happens and the item is dropped without notice,
            // which is why selectMedia checks hasPendingSlots first.
            MediaCartInfo slot = findEmptySlot();
            if (slot != null) {
                // The item takes the slot's layer duration: a slot with duration 3000 gives the
                // item 3000 until it is removed or moved by compactSlots.
                item.setLayerDuration(slot.getLayerDuration());
                slot.setMediaInfo(item);
            }
        }

        /**
         * 移除指定素材
         *
         * <p>会重置素材的图层时长，并从对应槽位中移除</p>
         *
         * @param item 待移除的素材
         * @return 是否移除成功
         */
        final boolean removeMedia(MediaInfo item) {
            // Matches by equals and clears only the first matching slot, so if equal media sits in
            // two slots, one call frees just one of them.
            for (MediaCartInfo cart : carts) {
                if (item.equals(cart.getMediaInfo())) {
                    // -1 marks the item as no longer tied to any slot's duration.
                    item.setLayerDuration(-1);
                    cart.setMediaInfo(null);
                    return true;
                }
            }
            return false;
        }

        /**
         * 压缩槽位：将已填充的素材紧凑排列到前面
         *
         * <p>收集所有已选素材 → 清空所有槽位 → 按顺序重新填入</p>
         */
        final void compactSlots() {
            // An empty group has nothing to compact.
            if (carts.size() <= 0) {
                return;
            }
            // 收集所有已选的素材
            List<MediaInfo> selectedItems = new ArrayList<MediaInfo>();
            for (MediaCartInfo cart : carts) {
                MediaInfo item = cart.getMediaInfo();
                if (item != null) {
                    selectedItems.add(item);
                }
                // Every slot is emptied, filled or not, before the refill, so no item can end up
                // in two slots.
                cart.setMediaInfo(null);
            }
            // 按顺序重新填入前面的槽位
            for (int i = 0; i < selectedItems.size(); i++) {
                if (i >= 0 && i < carts.size()) {
                    selectedItems.get(i).setLayerDuration(carts.get(i).getLayerDuration());
                    carts.get(i).setMediaInfo(selectedItems.get(i));
                }
            }
        }

        /**
         * 查找第一个空槽位
         *
         * @return 空的 MediaCartInfo，若全部已满则返回 null
         */
        private MediaCartInfo findEmptySlot() {
            // Returns the first empty slot in list order, which is the order distributeCarts added
            // them in.
            for (MediaCartInfo cart : carts) {
                if (cart.getMediaInfo() == null) {
                    return cart;
                }
            }
            return null;
        }
    }

    // ==================== 成员变量：外部依赖 ====================

    /** 选择结果回调监听器 */
    public MediaPickListener listener;

    // ==================== 成员变量：素材源数据 ====================

    private List<MediaDirectory> allDirectories   = new ArrayList<MediaDirectory>();   // 全部图片目录列表
    private List<MediaDirectory> videoDirectories = new ArrayList<MediaDirectory>();   // 视频目录列表
    /**
     * Aliases allDirectories or videoDirectories. The tab code and refreshMediaView compare it by
     * identity, which keeps working because both lists are only refilled in place with clear and
     * addAll and are never reassigned.
     */
    private List<MediaDirectory> currentDirectories = allDirectories;                  // 当前展示的目录列表

    // ==================== 成员变量：视图组件 ====================

    private RecyclerView          directoryList;          // 目录列表视图
    private MediaDirectoryDelegate directoryAdapter;      // 目录列表适配器

    private RecyclerView           mediaList;             // 素材网格列表视图
    private MediaSelectDelegate     mediaAdapter;          // 素材选择适配器

    private RecyclerView            cartList;              // 底部素材购物车列表视图
    private MediaClickDelegate      cartAdapter;           // 素材购物车适配器

    private CheckedTextView tabAll;              // "全部" Tab
    private TextView        tabVideo;             // "视频" Tab
    private TextView        selectedCountText;   // 底部已选数量文本
    private TextView        confirmButton;        // 确认按钮
    private View            emptyPlaceholder;     // 空状态占位
    private View            bottomBar;             // 列表非空时显示的内容容器
    private TextView        bottomTextLeft;        // 空状态提示文本
    private TextView        bottomTextRight;       // 空状态提示文本

    // ==================== 成员变量：素材配置组 ====================

    private MediaCartGroup   imageCart;         // 图片素材配置组
    private MediaCartGroup   videoCart;         // 视频素材配置组
    /**
     * Receives every slot whose require type is neither 1 nor 2; selectMedia falls back to it for
     * both images and videos.
     */
    private MediaCartGroup   mixedCart;         // 图片+视频混合素材配置组

    // ==================== 成员变量：模板/页面状态 ====================

    private int           currentTab = -1;      // 当前 Tab 显示模式（TAB_ALL、TAB_VIDEO 或其他）
    /**
     * Set only by updateCart in single-select mode, from the first slot. The single-select click,
     * confirm and text paths read it directly, so updateCart must have run before them.
     */
    private MediaCartInfo currentCartInfo;      // 单选模式下当前处理的配置信息
    private boolean       multiSelect;           // true=多选模式，false=单选模式
    /**
     * Only ever set to true, by showConfirmLabel; nothing in this class sets it back.
     */
    private boolean       singleImageMode;      // true=单选图片模式（选完直接确认，不走编辑页）

    // ==================== 静态工厂方法 ====================

    public static MediaPickFragment newInstance() {
        // The Bundle is empty; all configuration arrives later through updateCart, switchTab and
        // showConfirmLabel.
        MediaPickFragment fragment = new MediaPickFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    // ==================== 生命周期 ====================

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.b2, container, false);
        // Views must exist before loadData runs, because loading ends in refreshMediaView, which
        // uses the adapters and the bottom views.
        initViews(rootView);
        loadData();
        return rootView;
    }

    @Override
    protected final void initViews(View rootView) {
        // One listener serves the confirm button, both tabs and the back button, dispatching on
        // the view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                switch (view.getId()) {
                    case R.id.i1: // 确认按钮
                        // Confirm acts only while the button is selected. It becomes selected
                        // after an accepted grid click and is deselected when the cart empties or
                        // the selection is reset.
                        if (confirmButton.isSelected()) {
                            onConfirmClicked();
                        }
                        break;
                    case R.id.hv: // "全部" Tab
                        // Coming from the Video tab, this switches back to the image directories.
                        // Which pane shows follows tabAll's selected state, which records whether
                        // the directory list was open on this tab.
                        if (currentDirectories == videoDirectories) {
                            // 当前在视频 Tab，切换到全部图片
                            if (tabAll.isSelected()) {
                                directoryList.setVisibility(View.VISIBLE);
                                mediaList.setVisibility(View.INVISIBLE);
                            } else {
                                directoryList.setVisibility(View.INVISIBLE);
                                mediaList.setVisibility(View.VISIBLE);
                            }
                            // tabAll's checked state is cleared whenever the All tab becomes
                            // active and is set when the Video tab takes over from it.
                            tabAll.setChecked(false);
                            tabAll.setTextSize(23.0f);
                            tabAll.setTextColor(Color.WHITE);
                            tabVideo.setTextSize(17.0f);
                            tabVideo.setTextColor(-11843475);
                            currentDirectories = allDirectories;
                            refreshMediaView();
                        } else {
                            // 当前在全部 Tab，切换目录列表显示/隐藏
                            if (directoryList.getVisibility() == View.VISIBLE) {
                                // 隐藏目录列表，显示媒体列表
                                tabAll.setSelected(false);
                                directoryList.setVisibility(View.INVISIBLE);
                                mediaList.setVisibility(View.VISIBLE);
                            } else {
                                // 显示目录列表，隐藏媒体列表
                                tabAll.setSelected(true);
                                directoryList.setVisibility(View.VISIBLE);
                                mediaList.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                    case R.id.hw: // "视频" Tab
                        // Acts only when coming from the All tab, so tapping Video while already
                        // on it does nothing. The directory list is hidden, so the Video tab opens
                        // on the grid.
                        if (currentDirectories == allDirectories) {
                            directoryList.setVisibility(View.INVISIBLE);
                            mediaList.setVisibility(View.VISIBLE);
                            tabAll.setChecked(true);
                            tabAll.setTextSize(17.0f);
                            tabAll.setTextColor(-11843475);
                            tabVideo.setTextSize(23.0f);
                            tabVideo.setTextColor(Color.WHITE);
                            currentDirectories = videoDirectories;
                            refreshMediaView();
                        }
                        break;
                    case R.id.d4: // 返回按钮
                        if (listener != null) {
                            listener.onBack();
                        }
                        break;
                }
            }
        };

        // 返回按钮
        ImageView backButton = rootView.findViewById(R.id.d4);
        backButton.setImageResource(R.drawable.gd);

        // Tab 按钮
        tabAll   = rootView.findViewById(R.id.hv);
        tabVideo = rootView.findViewById(R.id.hw);

        // 底部操作栏
        selectedCountText  = rootView.findViewById(R.id.id);      // 已选数量文本
        confirmButton      = rootView.findViewById(R.id.i1);      // 确认按钮
        emptyPlaceholder   = rootView.findViewById(R.id.ak); // 空状态占位
        rootView.findViewById(R.id.d4).setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        tabAll.setOnClickListener(clickListener);
        tabVideo.setOnClickListener(clickListener);
        bottomTextLeft  = rootView.findViewById(R.id.io);  // 空状态提示文本
        bottomTextRight = rootView.findViewById(R.id.in);  // 空状态提示文本
        bottomBar       = rootView.findViewById(R.id.e9);                   // 内容容器

        // Each init method builds one RecyclerView with its adapter. The click handlers they
        // install refer to the other lists, so all three are created here, before any click can
        // arrive.
        initDirectoryList(rootView);
        initMediaList(rootView);
        initCartList(rootView);
    }

    protected final void loadData() {
        // The groups start empty and are filled only by updateCart; until then hasPendingSlots
        // returns false for all three.
        imageCart = new MediaCartGroup();
        videoCart = new MediaCartGroup();
        mixedCart = new MediaCartGroup();
        // Without the permission nothing is loaded and the lists stay empty; onHiddenChanged tries
        // again when the fragment is shown.
        if (hasStoragePermission()) {
            loadAllMedia();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从视频编辑页返回，重新封装选中的媒体
        if (resultCode == Activity.RESULT_OK
                && (requestCode == REQUEST_VIDEO_EDIT)) {
            // A null or empty list is ignored and leaves the selection as it was.
            ArrayList<MediaInfo> mediaList = data.getParcelableArrayListExtra("intentExtraMedia");
            if (mediaList != null && mediaList.size() > 0) {
                if (multiSelect) {
                    // 多选：将编辑页的 clipStart/clipDuration 设置回对应素材信息
                    for (MediaInfo editedItem : mediaList) {
                        if (editedItem != null) {
                            // Each edited item is matched to the first equal cart item whose clip
                            // start and clip duration are both still -1, and the search then
                            // stops. If the same media is in the cart twice, successive edited
                            // copies therefore go to successive cart entries instead of all
                            // landing on the first.
                            for (MediaInfo cartItem : cartAdapter.items) {
                                if (cartItem != null) {
                                    if (editedItem.equals(cartItem)
                                            && cartItem.getClipStartUsec() == -1L
                                            && cartItem.getClipDurationUsec() == -1L) {
                                        cartItem.setClipStartUsec(editedItem.getClipStartUsec());
                                        cartItem.setClipDurationUsec(editedItem.getClipDurationUsec());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // finishSelection clears the adapters but leaves the slot groups filled.
                    finishSelection();
                } else if (listener != null) {
                    // Single mode passes back only the first returned item.
                    listener.onSingleSelected(mediaList.get(0));
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding drops the visible selection in both adapters; the slot groups keep their
        // contents.
        if (hidden) {
            resetSelection();
        } else if (isCurrentListEmpty() && hasStoragePermission()) {
            loadAllMedia();
        }
    }

    // ==================== 视图模式切换 ====================

    /**
     * 切换 Tab 显示模式
     *
     * @param tab TAB_ALL（仅显示全部 Tab）、TAB_VIDEO（仅显示视频 Tab）或其他值（两个 Tab 都显示）
     */
    public final void switchTab(int tab) {
        // currentTab starts at -1, so the first call always applies unless -1 is passed; a
        // repeated call with the same value skips the refresh.
        if (currentTab == tab) {
            return;
        }
        currentTab = tab;

        switch (tab) {
            case TAB_ALL:
                // 仅显示全部 Tab
                currentDirectories = allDirectories;
                tabAll.setChecked(false);
                tabAll.setTextSize(23.0f);
                tabAll.setTextColor(Color.WHITE);
                tabAll.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the space of the Video tab, whereas TAB_VIDEO removes the All
                // tab with GONE.
                tabVideo.setVisibility(View.INVISIBLE);
                break;
            case TAB_VIDEO:
                // 仅显示视频 Tab
                currentDirectories = videoDirectories;
                tabAll.setVisibility(View.GONE);
                tabVideo.setTextSize(23.0f);
                tabVideo.setTextColor(Color.WHITE);
                tabVideo.setVisibility(View.VISIBLE);
                break;
            default:
                // 全部 Tab 和视频 Tab 都显示，默认选中全部
                currentDirectories = allDirectories;
                tabAll.setChecked(false);
                tabAll.setTextSize(23.0f);
                tabAll.setTextColor(Color.WHITE);
                tabAll.setVisibility(View.VISIBLE);
                tabVideo.setTextSize(17.0f);
                tabVideo.setTextColor(-11843475);
                tabVideo.setVisibility(View.VISIBLE);
                break;
        }
        // Runs even before media has loaded, in which case it shows the empty-state text for the
        // chosen tab.
        refreshMediaView();
    }

    // ==================== 数据初始化 ====================

    /**
     * 设置素材配置和选择模式
     *
     * <p>多选模式下按素材类型分发配置并显示底部购物车；
     * 单选模式下只处理第一个配置并隐藏购物车。配置为空时直接返回上一页。</p>
     *
     * @param isMultiSelect true=多选模式，false=单选模式
     * @param carts         素材配置列表
     */
    public final void updateCart(boolean isMultiSelect, List<MediaCartInfo> carts) {
        // A null or empty list counts as nothing to pick and sends the user back through the
        // listener.
        if (carts != null
                && carts.size() > 0) {
            this.multiSelect = isMultiSelect;
            if (isMultiSelect) {
                mediaAdapter.selectMode = true;
                // Regroups from scratch, so a second updateCart call replaces the earlier grouping
                // with one built from the new list.
                distributeCarts(carts);
                updateConfirmText();
                cartList.setVisibility(View.VISIBLE);
            } else {
                mediaAdapter.selectMode = false;
                // Only the first slot is used; the rest of the list is ignored in single mode.
                currentCartInfo = carts.get(0);
                updateConfirmText();
                // Hidden because the single-select path never adds items to cartAdapter.
                cartList.setVisibility(View.GONE);
            }
            return;
        }
        if (listener != null) {
            listener.onBack();
        }
    }

    /**
     * Empties each slot before dropping it from its group, because the slot objects belong to the
     * list given to updateCart and would otherwise keep their media. The null checks cover calls
     * made before loadData has created the groups.
     */
    public final void clearCarts() {
        if (imageCart != null) {
            List<MediaCartInfo> it = imageCart.carts;
            for (MediaCartInfo mediaCartInfo : it) {
                mediaCartInfo.setMediaInfo(null);
            }
            imageCart.clear();
        }
        if (videoCart != null) {
            List<MediaCartInfo> it = videoCart.carts;
            for (MediaCartInfo mediaCartInfo : it) {
                mediaCartInfo.setMediaInfo(null);
            }
            videoCart.clear();
        }
        if (mixedCart != null) {
            List<MediaCartInfo> it = mixedCart.carts;
            for (MediaCartInfo mediaCartInfo : it) {
                mediaCartInfo.setMediaInfo(null);
            }
            mixedCart.clear();
        }
    }

    /**
     * 切换到单选图片模式，并设置确认按钮文本
     */
    public final void showConfirmLabel() {
        // Affects only the single-select paths: clicks must then pass checkImageValid, and confirm
        // returns the item directly, with no editor and no analytics event.
        singleImageMode = true;
        if (confirmButton != null) {
            confirmButton.setText(R.string.ad);
        }
    }

    // ==================== 初始化方法 ====================

    /**
     * 初始化目录列表视图
     */
    private void initDirectoryList(View rootView) {
        // 初始化目录 RecyclerView
        directoryList = rootView.findViewById(R.id.f7);
        RecyclerDecorationBuilder.builder()
                .gradient(GradientDrawable.Orientation.TOP_BOTTOM, -15461343, -434562773)
                .applyTo(directoryList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        // 设置垂直线性布局管理器
        directoryList.setLayoutManager(linearLayoutManager);

        // 初始化目录适配器，并设置点击事件
        directoryAdapter = new MediaDirectoryDelegate(getContext());
        // Picking a directory shows its media in the grid and names the All tab after it. The
        // directory list keeps showing currentDirectories, so this works the same way on either
        // tab.
        directoryAdapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(View view, int position) {
                // 点击目录后，切换到媒体列表视图并加载该目录下的媒体
                MediaDirectory directory = directoryAdapter.getItem(position);
                mediaAdapter.setItems(directory.getMediaList(), true);
                mediaList.scrollToPosition(0);
                tabAll.setText(directory.getName());
                tabAll.setSelected(false);
                directoryList.setVisibility(View.INVISIBLE);
                mediaList.setVisibility(View.VISIBLE);
            }
        };
        directoryList.setAdapter(directoryAdapter);
    }

    /**
     * 初始化素材网格列表视图
     */
    private void initMediaList(View rootView) {
        // 初始化媒体列表 RecyclerView
        mediaList = rootView.findViewById(R.id.fc);

        // 创建网格布局管理器
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);

        // 设置网格布局
        mediaList.setLayoutManager(gridLayoutManager);

        // 初始化媒体适配器，并设置点击事件
        mediaAdapter = new MediaSelectDelegate(getContext());
        mediaAdapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(View view, int position) {
                // 获取点击的媒体信息的拷贝，避免修改原始数据
                MediaInfo mediaItem = mediaAdapter.getItem(position).copy();
                // 标记添加时间
                mediaItem.setAddedTime(System.nanoTime());

                if (multiSelect) {
                    // 多选模式
                    if (mediaItem.isVideo() && !checkVideoValid(mediaItem)) {
                        return; // 视频校验失败，不处理点击
                    }
                    selectMedia(mediaItem, position);
                    updateConfirmText();
                } else {
                    // 单选模式
                    if (singleImageMode && !checkImageValid(mediaItem)) {
                        return; // 单选图片模式，图片校验失败，不处理点击
                    }
                    if (mediaItem.isVideo()) {
                        if (!checkVideoValid(mediaItem)) {
                            return;
                        }
                        currentCartInfo.setMediaInfo(mediaItem);
                        mediaItem.setLayerDuration(currentCartInfo.getLayerDuration());
                    }
                    // The slot is overwritten on each click, so single mode keeps only the latest
                    // pick, and replaceSelection moves the grid mark to it. Only videos get the
                    // slot's layer duration here.
                    currentCartInfo.setMediaInfo(mediaItem);
                    mediaAdapter.replaceSelection(mediaItem.getId(), position);
                }
                // Any click that passes the checks above enables confirm.
                confirmButton.setSelected(true);
            }
        };
        mediaList.setAdapter(mediaAdapter);
    }

    /**
     * 初始化底部素材购物车列表视图
     */
    private void initCartList(View rootView) {
        // 初始化购物车 RecyclerView
        cartList = rootView.findViewById(R.id.f8);

        // 创建水平线性布局管理器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), 0, false);
        // 设置水平线性布局
        cartList.setLayoutManager(linearLayoutManager);

        // 初始化购物车适配器，并设置点击事件
        cartAdapter = new MediaClickDelegate(getContext());
        // The steps run in a fixed order. The grid count drops, the slot is freed, compaction
        // shifts later items forward and reassigns their layer durations, and only then is the
        // text refreshed and the empty check made.
        cartAdapter.listener = new MediaClickDelegate.OnMediaClickListener() {
            @Override
            public final void onMediaClick(MediaInfo mediaItem) {
                // 点击购物车中的媒体，减少对应选择计数
                mediaAdapter.decreaseSelection(mediaItem.getId());
                // 从配置组中移除
                removeMedia(mediaItem);
                // 压缩槽位，保持紧凑
                clearSelections();
                updateConfirmText();

                // Confirm is disabled only once no slot in any group holds media.
                if (isCartEmpty()) {
                    confirmButton.setSelected(false);
                }
            }
        };
        cartList.setAdapter(cartAdapter);
    }

    // ==================== 权限与数据加载 ====================

    /**
     * 检查存储权限
     *
     * @return true=已有权限，false=无权限
     */
    private boolean hasStoragePermission() {
        String[] exclamatoryMarks = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};
        return PermissionUtils.hasPermissions(getActivity(), exclamatoryMarks);
    }

    /**
     * 加载全部图片媒体
     */
    private void loadAllMedia() {
        // Loading is chained: the image callback starts the video load, and only the video
        // callback refreshes the view.
        MediaHelper.MediaResultCallback callback = new MediaHelper.MediaResultCallback() {
            @Override
            public final void onResultCallback(List<MediaDirectory> imageDirs) {
                // A null or empty result keeps the previous directories instead of clearing them.
                if (imageDirs != null && imageDirs.size() > 0) {
                    // Refilled in place so that currentDirectories, which may point at this list,
                    // sees the new data.
                    allDirectories.clear();
                    allDirectories.addAll(imageDirs);
                }
                loadVideoMedia();
            }
        };
        MediaHelper.loadImages(getActivity(), callback);
    }

    /**
     * 加载全部视频媒体
     */
    private void loadVideoMedia() {
        MediaHelper.MediaResultCallback callback = new MediaHelper.MediaResultCallback() {
            @Override
            public final void onResultCallback(List<MediaDirectory> videoDirs) {
                // The view is refreshed after every video load. That refresh shows whichever tab
                // is current, including images loaded just before.
                if (videoDirs != null && videoDirs.size() > 0) {
                    videoDirectories.clear();
                    videoDirectories.addAll(videoDirs);
                }
                refreshMediaView();
            }
        };
        MediaHelper.loadVideos(getActivity(), callback);
    }

    // ==================== 视图刷新 ====================

    /**
     * 刷新媒体列表视图
     *
     * <p>根据 currentDirectories 数据，
     * 更新目录列表、媒体列表、提示文本的显隐状态</p>
     */
    private void refreshMediaView() {
        // 判断当前列表是否为空
        if (isCurrentListEmpty()) {
            // 空状态：显示提示文本，隐藏列表
            bottomBar.setVisibility(View.INVISIBLE);
            bottomTextLeft.setVisibility(View.VISIBLE);
            bottomTextRight.setVisibility(View.VISIBLE);
            // The empty-state text is chosen by comparing currentDirectories by identity with the
            // two source lists.
            if (currentDirectories == allDirectories) {
                // 全部 Tab 为空时的提示
                bottomTextLeft.setText(R.string.cp);
                bottomTextRight.setText(R.string.co);
            } else if (currentDirectories == videoDirectories) {
                // 视频 Tab 为空时的提示
                bottomTextLeft.setText(R.string.cu);
                bottomTextRight.setText(R.string.ct);
            }
        } else {
            // 非空：显示列表，隐藏提示文本
            bottomBar.setVisibility(View.VISIBLE);
            // The grid always restarts at the first directory, so a refresh discards any directory
            // the user had picked, and the All tab's title is set from that directory even on the
            // Video tab. get(0) is reached only after isCurrentListEmpty has ruled out an empty
            // list.
            bottomTextLeft.setVisibility(View.INVISIBLE);
            bottomTextRight.setVisibility(View.INVISIBLE);

            // 更新目录列表
            directoryAdapter.setItems(currentDirectories, true);
            // 更新媒体列表（第一个目录下的媒体）
            mediaAdapter.setItems(currentDirectories.get(0).getMediaList(), true);
            // 更新Tab标题
            tabAll.setText(currentDirectories.get(0).getName());

            directoryList.scrollToPosition(0);
            mediaList.scrollToPosition(0);
        }
    }

    // ==================== 校验方法 ====================

    /**
     * 校验视频后打开视频编辑页
     */
    private void openEditor(MediaInfo mediaItem) {
        // Validation runs again here even though the click already checked the video; on failure
        // it shows the toast and stays on this screen. Only this one item is sent to the editor.
        if (!checkVideoValid(mediaItem)) {
            return;
        }
        ArrayList<MediaInfo> items = new ArrayList<MediaInfo>();
        items.add(mediaItem);
        VideoEditActivity.start(this, items);
    }

    /**
     * 校验视频有效性
     *
     * <p>检查：时长范围（1秒~2分钟）、文件存在性、文件大小（<200MB）</p>
     *
     * @param item 待校验的视频媒体
     * @return true=校验通过，false=校验失败
     */
    private boolean checkVideoValid(MediaInfo item) {
        // 校验1：视频时长不能太短
        long durationMs = item.getDuration();
        // Duration is compared in milliseconds, from 1000 for one second to 120000 for two
        // minutes. Both bounds pass, so exactly 1000 and exactly 120000 are accepted.
        if (durationMs < 1000L) {
            showToast(R.string.dk);
            return false;
        } else if (durationMs > 120000L) {
            // 校验2：视频时长不能太长（2分钟 = 120000ms）
            showToast(R.string.dj);
            return false;
        }

        // 校验3：视频文件必须存在
        File videoFile = new File(item.getPath());
        if (!videoFile.exists() || !videoFile.isFile()) {
            showToast(R.string.fa);
            return false;
        }

        // 校验4：视频文件大小不能超过200MB
        long fileSize = videoFile.length() / 1024L;
        if (fileSize / 1024L > 200L) {
            showToast(R.string.dj);
            return false;
        }

        return true;
    }

    /**
     * 校验图片有效性
     *
     * <p>检查：文件存在性、文件大小（< 20MB）</p>
     *
     * @param item 待校验的图片媒体
     * @return true=校验通过，false=校验失败
     */
    private boolean checkImageValid(MediaInfo item) {
        File imageFile = new File(item.getPath());
        if (!imageFile.exists() || !imageFile.isFile()) {
            showToast(R.string.by);
            return false;
        }
        // Uses the same whole-MiB truncation as the video check, so a file fails only from 21 MiB;
        // for example, 22,020,096 bytes gives 21 and is rejected.
        long fileSize = imageFile.length() / 1024L;
        if (fileSize / 1024L > 20L) {
            showToast(R.string.de);
            return false;
        }
        return true;
    }

    // ==================== 配置组管理 ====================

    /**
     * 将配置信息按类型分发到对应的配置组
     */
    private void distributeCarts(List<MediaCartInfo> carts) {
        // Clearing first drops the grouping from any earlier updateCart call.
        imageCart.clear();
        videoCart.clear();
        mixedCart.clear();

        // 按 requireType 分发到对应配置组
        for (MediaCartInfo cart : carts) {
            // List order is kept inside each group, so for each type the slots fill in the
            // caller's order.
            switch (cart.getRequireType()) {
                case 1: // 图片类型
                    imageCart.addCart(cart);
                    break;
                case 2: // 视频类型
                    videoCart.addCart(cart);
                    break;

                default:
                    // 其他类型归入混合配置组
                    mixedCart.addCart(cart);
                    break;
            }
        }
    }

    /**
     * 选择媒体素材（多选模式）
     *
     * <p>根据素材类型（图片/视频），按优先级查找可用配置：</p>
     * <ul>
     *   <li>视频素材：优先填充 videoCart，其次 mixedCart</li>
     *   <li>图片素材：优先填充 imageCart，其次 mixedCart</li>
     * </ul>
     *
     * @param item 被选中的媒体
     */
    private void selectMedia(MediaInfo item, int position) {
        boolean filled = false;
        if (item.isVideo()) {
            // 视频素材，优先填充 videoCart，其次 mixedCart
            if (hasPendingSlots(videoCart)) {
                videoCart.fillSlot(item);
                cartAdapter.addItem(item, true);
                filled = true;
            } else if (hasPendingSlots(mixedCart)) {
                mixedCart.fillSlot(item);
                // When compactSlots moves a filled item into an earlier slot, it copies that
                // slot's layer duration onto the item, so after removals each item carries the
                // duration of the slot it now occupies.
                cartAdapter.addItem(item, true);
                filled = true;
            } else {
                // With no free slot the item is not added to the cart and the grid count is left
                // unchanged.
                showToast(R.string.dl);
            }
        } else {
            // 图片素材，优先填充 imageCart，其次 mixedCart
            if (hasPendingSlots(imageCart)) {
                imageCart.fillSlot(item);
                cartAdapter.addItem(item, true);
                filled = true;
            } else if (hasPendingSlots(mixedCart)) {
                mixedCart.fillSlot(item);
                cartAdapter.addItem(item, true);
                filled = true;
            } else {
                showToast(R.string.df);
            }
        }
        // The grid count for this media rises only when a slot was filled, which keeps it in step
        // with decreaseSelection on cart clicks.
        if (filled) {
            mediaAdapter.increaseSelection(item.getId(), position);
        }
    }

    /**
     * 从配置组中移除媒体素材
     *
     * <p>从 imageCart、videoCart、mixedCart 中查找并移除，
     * 同时从购物车列表中删除对应项</p>
     *
     * @param item 待移除的媒体
     */
    private void removeMedia(MediaInfo item) {
        // 按顺序在各配置组中查找并移除
        if (!imageCart.removeMedia(item)) {
            // Groups are tried in the order image, video, mixed, stopping at the first that held
            // the item, so one call frees at most one slot.
            if (!videoCart.removeMedia(item)) {
                mixedCart.removeMedia(item);
            }
        }

        // 从购物车列表中删除对应项
        int index = cartAdapter.items.indexOf(item);
        // The cart entry is removed only when the cart list holds an item equal to this one.
        if (index >= 0 && index < cartAdapter.items.size()) {
            cartAdapter.removeItem(item, true);
        }
    }

    /**
     * 压缩所有配置组的槽位，将已填充的项紧凑排列
     */
    private void clearSelections() {
        // Each group is compacted on its own, so items stay in their group; an item in a mixed
        // slot never moves into a freed image or video slot.
        imageCart.compactSlots();
        videoCart.compactSlots();
        mixedCart.compactSlots();
    }

    /**
     * 更新底部已选数量文本
     *
     * <p>单选模式：根据当前配置的素材类型显示对应提示<br>
     * 多选模式：根据各配置组的槽位数量切换提示文案</p>
     */
    private void updateConfirmText() {
        // The number shown is the count of required slots, not filled ones. Example: 3 image slots
        // and nothing else uses string dh with 3, while 2 image slots plus 1 mixed slot falls
        // through to dg with 3.
        String confirmText;
        if (multiSelect) {
            // 多选模式：根据各配置组槽位数量更新文案
            if (imageCart.slotCount() > 0
                    && videoCart.slotCount() <= 0
                    && mixedCart.slotCount() <= 0) {
                confirmText = getString(R.string.dh, imageCart.slotCount());
            } else if (videoCart.slotCount() > 0
                    && imageCart.slotCount() <= 0
                    && mixedCart.slotCount() <= 0) {
                confirmText = getString(R.string.di, videoCart.slotCount());
            } else {
                confirmText = getString(R.string.dg, imageCart.slotCount() + videoCart.slotCount() + mixedCart.slotCount());
            }
        } else {
            // 单选模式：根据当前配置的素材类型显示对应提示
            int type = currentCartInfo.getRequireType();
            if (type == 1) {
                confirmText = getString(R.string.dh, 1);
            } else if (type == 2) {
                confirmText = getString(R.string.di, 1);
            } else {
                confirmText = getString(R.string.dg, 1);
            }
        }
        selectedCountText.setText(confirmText);
    }

    /**
     * 检查购物车是否为空
     *
     * @return true=所有配置组均无已填充素材，false=至少有一项已填充
     */
    private boolean isCartEmpty() {
        int totalFilled = imageCart.countFilled()
                + videoCart.countFilled()
                + mixedCart.countFilled();
        return totalFilled <= 0;
    }
    // ==================== 确认与结果处理 ====================

    /**
     * 确认按钮点击处理
     *
     * <p>根据选择模式分发到对应的确认方法</p>
     */
    private void onConfirmClicked() {
        if (multiSelect) {
            // 多选模式确认
            confirmMultiImport();
        } else {
            // 单选模式确认
            confirmSingleImport();
        }
    }

    /**
     * 确认多选导入
     *
     * <p>购物车中有视频时，将所有视频项跳转到编辑页；只有图片时直接完成选择</p>
     */
    private void confirmMultiImport() {
        // Videos are gathered in cart order; images remain only in the slots and are not sent to
        // the editor.
        ArrayList<MediaInfo> videoItems = new ArrayList<MediaInfo>();
        // 从购物车中筛选出所有视频素材
        for (MediaInfo item : cartAdapter.items) {
            if (item.isVideo()) {
                videoItems.add(item);
            }
        }

        boolean hasVideo = videoItems.size() > 0;
        // With any video, the flow continues in onActivityResult when the editor returns
        // REQUEST_VIDEO_EDIT with RESULT_OK, which writes the clip range back and then finishes;
        // images alone finish at once.
        if (hasVideo) {
            // The label depends on whether every cart item is a video or the cart also holds
            // images.
            if (videoItems.size() == cartAdapter.items.size()) {
                AnalyticsHelper.onEventWithLabel(getActivity(), "edit_import_success", "\u89c6\u9891");
            } else {
                AnalyticsHelper.onEventWithLabel(getActivity(), "edit_import_success", "\u89c6\u9891+\u56fe\u7247");
            }
            // 跳转到视频编辑页进行剪辑
            VideoEditActivity.start(this, videoItems);
        } else {
            AnalyticsHelper.onEventWithLabel(getActivity(), "edit_import_success", "\u56fe\u7247");
            finishSelection();
        }
    }

    /**
     * 确认单选导入
     *
     * <p>单选图片模式直接返回；单选视频模式跳转编辑页</p>
     */
    private void confirmSingleImport() {
        // Assumes the slot holds media; confirm is enabled only after a grid click that has set
        // it.
        MediaInfo selectedItem = currentCartInfo.getMediaInfo();
        // 单选视频模式：跳转编辑页
        if (!singleImageMode && selectedItem.isVideo()) {
            AnalyticsHelper.onEventWithLabel(getActivity(), "edit_import_success", "\u89c6\u9891");
            // Copies the slot's layer duration onto the video again before opening the editor.
            selectedItem.setLayerDuration(currentCartInfo.getLayerDuration());
            openEditor(selectedItem);
        } else {
            // No analytics event is sent in single-image mode.
            if (!singleImageMode) {
                AnalyticsHelper.onEventWithLabel(getActivity(), "edit_import_success", "\u56fe\u7247");
            }
            // 直接返回，不走编辑页
            if (listener != null) {
                listener.onSingleSelected(selectedItem);
            }
        }
    }

    /**
     * 完成选择，重置所有选择状态并触发回调
     */
    private void finishSelection() {
        // The reset happens before the text update and the callback, so the host sees a cleared
        // selection; the slot groups themselves are not emptied here.
        resetSelection();
        updateConfirmText();
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * 重置所有选择状态
     *
     * <p>清空购物车适配器、素材选择适配器，取消确认按钮的选中状态</p>
     */
    private void resetSelection() {
        // The null checks let this run even when the views and adapters have not been created yet.
        if (confirmButton != null) {
            confirmButton.setSelected(false);
        }
        if (cartAdapter != null) {
            cartAdapter.clear(true);
        }
        if (mediaAdapter != null) {
            mediaAdapter.clearSelection();
        }
    }

    // ==================== Helper 方法 ====================

    /**
     * 检查当前列表是否为空
     *
     * @return true=列表为空（无目录或目录下无媒体），false=列表非空
     */
    private boolean isCurrentListEmpty() {
        // Only the first directory is checked, because that is the one refreshMediaView shows; if
        // the first directory is empty, the list counts as empty even when later directories have
        // media.
        if (currentDirectories.size() <= 0) {
            return true;
        }
        if (currentDirectories.get(0).getMediaList().size() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * 检查配置组是否有待填充的空槽位
     *
     * @param cart 配置组
     * @return true=还有空槽位可填充，false=全部已满
     */
    private static boolean hasPendingSlots(MediaCartGroup cart) {
        // A group with no slots never has pending slots. Two slots with one filled gives true; two
        // of two filled gives false.
        return cart.slotCount() > 0
                && cart.countFilled() < cart.slotCount();
    }

}

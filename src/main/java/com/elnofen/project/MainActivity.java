/*
 * The main label-editing screen: a horizontal, page-snapping list of label entities, where the
 * first page is a fixed plain page and each later page is a label the user edits, saves, favorites
 * or prints. Scrolling recomputes the static page index m_itemPosition, and drawCurrentLabel then
 * redraws the toolbar icons and the label. The label comes either from a cached bitmap file or
 * from BuildLabelBmp, which answers by posting MSG_SHOW_VERTICAL, MSG_SHOW_HORIZ or
 * MSG_SHOW_PRINTVIEW to the handler. Entities persist through SavedEntityMng, and favorite IDs
 * come from the server into favoiterMouldListM. Printer broadcasts drive printerConnState, the
 * battery icons and the copies countdown, and every print path configures the shared KMGlobal
 * printer, then calls preparePrint, addBitmap and startPrint in that order. Many fields are static
 * so that static helpers can reach the list and the views, so initView must have run before those
 * helpers are called.
 */
package com.elnofen.project;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.gyf.immersionbar.ImmersionBar;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmpermission.PermissionBase;
import com.brabevia.kmlib.kmpermission.PermissionCamera;
import com.brabevia.kmlib.kmpermission.PermissionCameraCallBack;
import com.brabevia.kmlib.kmpermission.PermissionStorage;
import com.brabevia.kmlib.kmpermission.PermissionStorageCallBack;
import com.umeng.analytics.MobclickAgent;
import com.elnofen.project.adapter.BannerAdapter;
import com.elnofen.project.base.BaseActivity;
import com.elnofen.project.bean.MainModelEntity;
import com.elnofen.project.bean.ModelEntity;
import com.elnofen.project.bean.ShengBean;
import com.elnofen.project.handle.CustomHtml;
import com.elnofen.project.handle.YMJPrint;
import com.elnofen.project.person.HistoryPrintingActivity;
import com.elnofen.project.person.KMBrowserActivity;
import com.elnofen.project.person.Persion_LoginForPasswordActivity;
import com.elnofen.project.person.SettingActivity;
import com.elnofen.project.base.IBJGlobal;
import com.elnofen.project.printer.BuildLabelBmp;
import com.elnofen.project.printer.DialogPrinterSetting;
import com.elnofen.project.printer.DialogSPPSelect;
import com.elnofen.project.printer.DialogWaiting;
import com.elnofen.project.printer.KMGlobal;
import com.elnofen.project.printer.ThreadAutoMonitorPrinter;
import com.elnofen.project.printer.adapter.DialogSppAdapter;
import com.elnofen.project.progressdialog.BatchPrintingEditText;
import com.elnofen.project.progressdialog.FilesEditText;
import com.elnofen.project.progressdialog.StreetFighter;
import com.elnofen.project.progressdialog.SuperLongText;
import com.elnofen.project.utils.BannerPageSnapHelper;
import com.elnofen.project.utils.TemplateDialog;
import com.elnofen.project.utils.EmoticonDialog;
import com.elnofen.project.utils.MoreDialog;
import com.elnofen.project.utils.CommonUtils;
import com.elnofen.project.utils.ControlUtils;
import com.elnofen.project.utils.CustomDialog;
import com.elnofen.project.utils.FontListStyle;
import com.elnofen.project.utils.GetJsonDataUtil;
import com.elnofen.project.utils.JsonArrayDefine;
import com.elnofen.project.utils.LocalVerticalLabel;
import com.elnofen.project.utils.OkHttpUtil;
import com.elnofen.project.utils.PublicMethod;
import com.elnofen.project.utils.RichEditText;
import com.elnofen.project.utils.ScanActivity;
import com.elnofen.project.utils.ScrollLinearLayoutManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    private final static String TAG = "MAIN";
    /**
     * When false, the preview toggle button is hidden in init and the label name is shown without
     * its page index in front of it.
     */
    private static boolean bDEBUG = false;

    /**
     * Read again from the "third_party_landing" preferences by loadUserId. An empty string means
     * no one is logged in, which switches favoriting off and lowers the label limit from 15 to 10.
     */
    public static String userId;
    /**
     * The date and time picker writes its results into these static fields. istimes_format selects
     * the picker mode in showDataViews: "1" only stores the date, "2" inserts year-month-day, and
     * "3" inserts a preformatted string.
     */
    public static String tv_show_times;
    public static String tv_show_times_year;
    public static String tv_show_times_month;
    public static String tv_show_times_day;
    public static String istimes_format;
    /**
     * Text shown in the editor after a batch entry. For a comma list it holds the first item,
     * otherwise the whole input.
     */
    public static String batch_text;
    private DrawerLayout drawer;
    public BannerAdapter bannerAdapter;
    public ImageView iv_show_first_help;
    public static ImageView iv_printing_gif;
    public ImageView iv_scan;
    public Button btn_label_mimeograph;
    public LinearLayoutManager layoutManager;
    private static RecyclerView m_recyclerView;
    public ImageView iv_test_vertical;
    public ImageView iv_arow_right_black;
    public ImageView iv_arow_left_black;
    /**
     * Filled from the barcode lookup response on an OkHttp callback thread and read by handler
     * message 7, which builds a label from them. They must be set before that message is sent.
     */
    public static String scanUrl = null;
    public static String scanArea = null;
    public static String isLatest = null;
    public static String scanName = null;
    public static String scanSize = null;
    public Spinner spin_show_size;
    public ImageView iv_favorite;
    public static ImageView iv_moudle_save;
    public static ImageView iv_show_ble_white;
    public static ImageView iv_all_electric_quantity_one;
    public static ImageView iv_all_electric_quantity_two;
    public static ImageView iv_all_electric_quantity_three;
    public static ImageView iv_all_electric_quantity_four;
    public static ImageView iv_all_electric_quantity;
    public ImageView iv_preview;
    public TextView tv_show_label_name;
    public TextView tv_show_module_banckground_size;
    public TextView iv_show_user_ph;
    public ImageView iv_show_application_of_avatar;
    public TextView tv_show_application_of_nickname;
    public ImageView iv_persion_center;
    public LinearLayout iv_save_list_message;
    public LinearLayout iv_number_reduce;
    public LinearLayout iv_number_plus;
    public LinearLayout iv_device_ble;
    /**
     * The static list behind bannerAdapter; index 0 is the fixed page that cannot be edited,
     * deleted or favorited. reloadData refills it in place rather than replacing it, so the
     * adapter and the static helpers keep seeing the same list object.
     */
    private static List<MainModelEntity> mModelEntityList = new ArrayList<>();
    private PopupWindow mSoftKeyboardTopPopupWindow;
    private ImageView iv_fond_bold;
    private ImageView iv_fond_underline;
    private ImageView iv_fond_left;
    private ImageView iv_fond_right;
    private ImageView iv_fond_center;
    public ImageView iv_delete;
    /**
     * Recomputed from the RecyclerView by getRecyclerViewCurPosition. Several static helpers pull
     * it back by one when it equals the list size, which happens after the last label is deleted.
     */
    private static int m_itemPosition = 0;       // 当前第m_itemPosition页
    /**
     * Set by enterEditor and enterRichEditorEditMode. leaveEditor resets it to -1, and its range
     * check skips all work while it is out of range.
     */
    public static int m_itemEdited;       // 正编辑中的标签位置
    public ImageView iv_more;
    private View mContainer;
    // 打印机连接状态：0断开，1已连接，2连接失败，3连接中，5打印完成
    public static int printerConnState = 0;
    /**
     * Favorite IDs of the logged-in user. loadAllFavoritedIds replaces the contents on the main
     * thread, a successful upload adds an ID, and the history screen result removes IDs. The heart
     * icon checks the current label's horizontal or vertical favorite ID against this list.
     */
    public List<String> favoiterMouldListM = new ArrayList<>();
    /**
     * When 1, the next rendered bitmap arriving as MSG_SHOW_VERTICAL or MSG_SHOW_HORIZ calls
     * dataSave and resets this to 0. Inside dataSave, an entity equal to its stored copy is
     * written back only while this is 1.
     */
    public static int saveIndex = 0;
    public static int isRun = 0;
    public TextView tv_number;


    private SavedEntityMng m_savedList;
    /**
     * Cursor offset used when inserting emoticons and images into the rich editor. It is clamped
     * to 0 because getSelectionStart can return a negative value when there is no selection.
     */
    public static int richEditTextesIndex = 0;
    private ImageView iv_font_size;
    private ImageView iv_font_reduction;
    public ImageView iv_printing;
    public LinearLayout ll_moudle_size_color;
    /**
     * The editor of the current page, refreshed by enterEditor, enterRichEditorEditMode and the
     * time picker. showDataViews appends to whatever editor this last pointed at.
     */
    public static RichEditText m_richEditor;
    public ImageView iv_expression;
    /**
     * True while the emoticon dialog is open. leaveEditor then keeps the label in edit mode, and
     * the MSG_SHOW handlers do not overwrite the preview image.
     */
    public boolean is_add_look = false;
    private boolean mIsSoftKeyBoardShowing = false;
    /**
     * The choice from the quick-print dialog. It is passed as the third argument of getPrintParam
     * for synchronous printing.
     */
    public static int radioButtonId = 1;

    /**
     * Source image for MSG_PRINT_LABEL and MSG_PRINTQUICK_LABEL, which scale it to the label's
     * millimetre size before printing.
     */
    public Bitmap curPreviewBmp = null;  // 记录当标签已预览后的当前预览Bitmap
    /**
     * Three-level data for the picker, rebuilt by parseData. options2Items.get(i) lists the
     * second-level names of first-level entry i, and options3Items.get(i).get(c) lists the third
     * level under that.
     */
    private List<ShengBean> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();
    private OptionsPickerView pvOptions, pvNoLinkOptions, pvCustomOptions;
    /**
     * Number of pages the current job is expected to print. onSetProgress counts down from it and
     * resets the print button once a Success event reports this page number.
     */
    public static int copies;
    public static Bitmap richEditTextBitmap = null;
    /**
     * Working font size for the grow and shrink buttons, kept between 18 and 38.
     */
    int size = 20;
    public Bitmap finalBitMap;
    public Bitmap allBitmap;
    public static String bitmap64;
    public Bitmap shwoVBmp;


    /**
     * The order matters: the printer receiver is registered first, init builds the views and
     * bannerAdapter, and reinitStorageEnvironment runs last because reloadData pushes data into
     * bannerAdapter. The monitor thread starts here; the connect actions pause it and onRestart
     * resumes it.
     */
    @Override
    protected void initView() {
        isRun = 1;
        KMApplication.setMain(this);

        // The two permission actions are also in this filter, but mReceiver has no branch for
        // them. registerBroadcastReceiver's separate receiver is what reacts to them.
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.brabevia.printaction.connection");
        filters.addAction("com.brabevia.printaction.status");
        filters.addAction("com.brabevia.printaction.respond");
        filters.addAction("com.brabevia.printaction.progresss");
        filters.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filters.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filters.addAction(BluetoothDevice.ACTION_FOUND);
        filters.addAction("com.brabevia.kmlib.permitbluetooth");
        filters.addAction("com.brabevia.kmlib.permitstorage");
        registerReceiver(mReceiver, filters);

        init();

        registerBroadcastReceiver();
        ThreadAutoMonitorPrinter.startThread();
        reinitStorageEnvironment();
    }

    /**
     * 重新加载数据
     */
    private void reloadData() {
        // Rebuilds the saved list from storage, then refills the shared static list in place so
        // the adapter keeps the same list object. get(0) expects at least one entry, and marking
        // the first entry dirty uses the same setDirty call that leaveEditor makes when content
        // changes.
        m_savedList = new SavedEntityMng(MainActivity.this);
        mModelEntityList.clear();

        mModelEntityList.addAll(m_savedList.cloneList());
        mModelEntityList.get(0).entity.setDirty();
        bannerAdapter.setNewData(mModelEntityList);
        bannerAdapter.notifyDataSetChanged();
    }


    /**
     * Looks up and wires every view, then sets up the pager, the snap helper, the scroll listener
     * and the keyboard listener. m_kmg is initialised before judgemenLogin, and bannerAdapter is
     * bound here, so reloadData can only run after this method.
     */
    public void init() {

        Clog.init("", (TextView) findViewById(R.id.txtMsg));
        Clog.v("应用起始");

        iv_show_first_help = (ImageView) findViewById(R.id.iv_show_first_help);
        iv_show_first_help.setImageResource(R.drawable.first_help_one);
        iv_show_first_help.setOnClickListener(this);


        iv_printing_gif = (ImageView) findViewById(R.id.iv_printing_gif);

        iv_scan = (ImageView) findViewById(R.id.iv_scan);
        iv_scan.setOnClickListener(this);

        btn_label_mimeograph = (Button) findViewById(R.id.btn_label_mimeograph);
        btn_label_mimeograph.setOnClickListener(this);

        iv_test_vertical = (ImageView) findViewById(R.id.iv_test_vertical);
        iv_test_vertical.setOnClickListener(this);


        iv_arow_right_black = (ImageView) findViewById(R.id.iv_arow_right_black);
        iv_arow_left_black = (ImageView) findViewById(R.id.iv_arow_left_black);

        spin_show_size = (Spinner) findViewById(R.id.spin_show_size);

        iv_favorite = (ImageView) findViewById(R.id.iv_favorite);
        iv_favorite.setOnClickListener(this);

        iv_moudle_save = (ImageView) findViewById(R.id.iv_moudle_save);

        iv_preview = (ImageView) findViewById(R.id.iv_preview);
        iv_preview.setOnClickListener(this);
        // The preview toggle is visible only in debug builds of this screen.
        if (!bDEBUG) {
            iv_preview.setVisibility(View.GONE);
        }

        tv_show_label_name = (TextView) findViewById(R.id.tv_show_label_name);
        tv_show_module_banckground_size = (TextView) findViewById(R.id.tv_show_label_size);

        iv_all_electric_quantity_one = (ImageView) findViewById(R.id.iv_all_electric_quantity_one);
        iv_all_electric_quantity_two = (ImageView) findViewById(R.id.iv_all_electric_quantity_two);
        iv_all_electric_quantity_three = (ImageView) findViewById(R.id.iv_all_electric_quantity_three);
        iv_all_electric_quantity_four = (ImageView) findViewById(R.id.iv_all_electric_quantity_four);
        iv_all_electric_quantity = (ImageView) findViewById(R.id.iv_all_electric_quantity);
        iv_show_ble_white = (ImageView) findViewById(R.id.iv_show_ble_white);

        iv_more = (ImageView) findViewById(R.id.iv_more);
        iv_more.setOnClickListener(this);

        iv_persion_center = (ImageView) findViewById(R.id.iv_person_center);
        iv_persion_center.setOnClickListener(this);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Menu menu = navigationView.getMenu();
        // Takes the fifth menu item, at index 4, as the version entry and puts a fixed version
        // label on it. This depends on the order of items in the drawer menu resource.
        MenuItem nav_app_version = menu.getItem(4);
        nav_app_version.setTitle("检查新版本_1.1.6");

        View header = navigationView.getHeaderView(0);
        iv_show_application_of_avatar = (ImageView) header.findViewById(R.id.iv_show_application_of_avatar);
        tv_show_application_of_nickname = (TextView) header.findViewById(R.id.tv_show_application_of_nickname);
        iv_show_user_ph = (TextView) header.findViewById(R.id.iv_show_user_ph);
        iv_show_user_ph.setOnClickListener(this);


        iv_save_list_message = (LinearLayout) findViewById(R.id.iv_save_list_message);
        iv_save_list_message.setOnClickListener(this);

        iv_delete = (ImageView) findViewById(R.id.iv_delete);
        iv_delete.setOnClickListener(this);

        ll_moudle_size_color = (LinearLayout) findViewById(R.id.ll_moudle_size_color);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) ll_moudle_size_color.getLayoutParams();
        //动态设置margin

        int statusBarHeight = ImmersionBar.getStatusBarHeight(this);
        // Pushes the top bar down by the status bar height, so that under the immersive status bar
        // its content starts below the system bar instead of behind it.
        marginLayoutParams.setMargins(
                marginLayoutParams.leftMargin,
                marginLayoutParams.topMargin + statusBarHeight,
                marginLayoutParams.rightMargin,
                marginLayoutParams.bottomMargin
        );
        iv_expression = (ImageView) findViewById(R.id.iv_expression);
        ll_moudle_size_color.setOnClickListener(this);
        iv_expression.setOnClickListener(this);

        iv_number_reduce = (LinearLayout) findViewById(R.id.iv_number_reduce);
        iv_number_reduce.setOnClickListener(this);
        iv_number_plus = (LinearLayout) findViewById(R.id.iv_number_plus);
        iv_number_plus.setOnClickListener(this);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_number.setOnClickListener(this);

        iv_device_ble = (LinearLayout) findViewById(R.id.iv_device_ble);
        iv_device_ble.setOnClickListener(this);

        iv_printing = (ImageView) findViewById(R.id.iv_printing);
        iv_printing.setOnClickListener(this);

        m_kmg = KMGlobal.getInstance();
        m_kmg.init(this, null);

        mContainer = findViewById(R.id.container);
        judgemenLogin();

        m_recyclerView = (RecyclerView) findViewById(R.id.recycler_view);


        // The adapter is bound to the RecyclerView before the layout manager is set.
        // ScrollLinearLayoutManager is the class whose static switch setHorizScrollEnable turns
        // swiping on and off while the keyboard is open.
        bannerAdapter = new BannerAdapter();
        bannerAdapter.bindToRecyclerView(m_recyclerView);
        layoutManager = new ScrollLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        m_recyclerView.setAdapter(bannerAdapter);
        m_recyclerView.setLayoutManager(layoutManager);
        m_recyclerView.setHasFixedSize(true);  //使RecyclerView防止子View重绘
        m_recyclerView.setNestedScrollingEnabled(false);//禁止RecyclerView滚动


        //列表滑动完全结束后停留在整数位置
        final BannerPageSnapHelper mPageSnapHelper = new BannerPageSnapHelper();
        // With infinite mode off, the snap helper stops at the first and last pages and always
        // settles on a whole page, so one fully visible child exists for position detection.
        mPageSnapHelper.setInfinite(false);
        mPageSnapHelper.attachToRecyclerView(m_recyclerView);

        //滑动停留位置
        m_recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs once scrolling stops: it recomputes the page index, hides the keyboard if
                // one is focused, and posts MSG_REFRESH_SHOW, which recomputes the index again and
                // redraws the page with drawCurrentLabel(0).
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    getRecyclerViewCurPosition(layoutManager);
                    Clog.v("onScrollStateChange：" + m_itemPosition + ",显示状态，并主动隐藏键盘");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                        //点击空白位置 隐藏软键盘
                        if (getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }

                    }
                    // 重画当前标签
                    MainActivity.this.handler.sendEmptyMessage(IBJGlobal.MSG_REFRESH_SHOW);

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Redraws only at the two ends of the list. Dragging right while the last page is
                // fully visible shows an end toast, and dragging left while page 0 is fully
                // visible redraws too; during ordinary moves only m_itemPosition is refreshed. For
                // example, dx = -12 with firstPosition 0 takes the second branch.
                super.onScrolled(recyclerView, dx, dy);
                // 当前未移动 返回0，dx>0 为1，dx<0 为2
                int dxResult = 0;

                if (dx > 0) {
                    dxResult = 1;
                } else if (dx < 0) {
                    dxResult = 2;
                }

                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // 当前显示的最后一个item的position
                int lastPosition = mLayoutManager.findLastCompletelyVisibleItemPosition();
                int firstPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();

                if (lastPosition == mLayoutManager.getItemCount() - 1 && dxResult == 1) {
                    KMToast.show("滑动到底了");
                    getRecyclerViewCurPosition(layoutManager);
                    Clog.v("onScrolled-最后:" + m_itemPosition + "," + firstPosition + "," + lastPosition);
                    drawCurrentLabel(0);
                } else if (firstPosition == 0 && dxResult == 2) {
                    getRecyclerViewCurPosition(layoutManager);
                    Clog.v("onScrolled-最前:" + m_itemPosition + "," + firstPosition + "," + lastPosition);
                    drawCurrentLabel(0);
                } else {
                    getRecyclerViewCurPosition(layoutManager);
                    // findFirstCompletelyVisibleItemPosition returns -1 in the middle of a swipe,
                    // when no page fits entirely on screen, so there is nothing to log.
                    if (firstPosition == -1) return;
                    Clog.v("onScrolled-当前位置:" + m_itemPosition + "," + firstPosition + "," + lastPosition + "-->onScrollStateIDLE");
                }
            }
        });


        // The global layout listener compares the visible window frame with the screen height to
        // detect the soft keyboard, since this code has no direct keyboard event.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardOnGlobalChangeListener());
        isNewVersions(PublicMethod.packageCode(this));
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stores the page index so that loadItemPosition can scroll back to it after a restart.
        saveItemPosition();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Makes the current editor non-focusable before the window regains focus, so the keyboard
        // does not pop up again on return. The monitor resumes because the connect actions pause
        // it.
        hindClosePopWin(m_itemPosition);  // 按返回键时避免软键盘弹出
        // 程序从后台被唤醒回到主界面时，重新启动监控打印机连接的线程
        ThreadAutoMonitorPrinter.resumeMonitor();
    }

    /**
     * Finds the page view at the given position and switches off focus on its editor, then closes
     * the toolbar above the keyboard. It does nothing when the view is not laid out.
     */
    public void hindClosePopWin(int position) {
        if (m_recyclerView != null) {
            if (m_recyclerView.getLayoutManager() != null) {
                View view = m_recyclerView.getLayoutManager().findViewByPosition(position);
                if (view != null) {
                    RichEditText et_show_banner_thing = (RichEditText) view.findViewById(R.id.et_show_banner_thing);
                    et_show_banner_thing.setFocusable(false);
                    et_show_banner_thing.setFocusableInTouchMode(false);
                    closePopupWindow();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Refreshes the login header and the static userId each time the screen is shown. Favorites
     * are fetched after a 500 ms delay only when someone is logged in.
     */
    @Override
    public void onResume() {
        super.onResume();
        Clog.v("onResume");
        judgemenLogin();
        loadUserId();
        if (!userId.isEmpty()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAllFavoritedIds(userId);
                }
            }, 500);
        }

        MobclickAgent.onResume(this);

    }

    /**
     * Clamps the stored page index into the list. For example, a stored "7" with 5 entries scrolls
     * to 4, and "-2" scrolls to 0. If no value is stored, the list stays where it is. The favorite
     * ID fetch after 400 ms runs with whatever userId loadUserId found, which may be empty.
     */
    @Override
    protected void loadItemPosition() {
        loadUserId();

        int pos;
        SharedPreferences save = getSharedPreferences("Sliding_position",
                MODE_PRIVATE);
        String m_itemPositions = save.getString("m_itemPosition", "");

        if (!TextUtils.isEmpty(m_itemPositions)) {
            int position = Integer.parseInt(m_itemPositions);
            if (position < 0) {
                pos = 0;
            } else if (position >= mModelEntityList.size()) {
                pos = mModelEntityList.size() - 1;
            } else {
                pos = position;
            }
            Clog.v("定位" + pos);
            layoutManager.scrollToPosition(pos);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAllFavoritedIds(userId);
            }
        }, 400);
    }

    /**
     * When the current entity is in the saved list, its index is stored. Otherwise the index one
     * before it is stored, so a restart lands on the previous page; for example, an unsaved label
     * at index 3 stores "2".
     */
    @Override
    protected void saveItemPosition() {
        SharedPreferences preferences = getSharedPreferences("Sliding_position", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        MainModelEntity mainModelEntity = mModelEntityList.get(m_itemPosition);
        ModelEntity entity = mainModelEntity.entity;
        if (m_savedList.findById(entity.getId()) != null) {
            edit.putString("m_itemPosition", String.valueOf(m_itemPosition));
        } else {
            edit.putString("m_itemPosition", String.valueOf(m_itemPosition - 1));
        }
        edit.commit();
    }

    /**
     * 画标签
     */
    private void drawCurrentLabel(int iscloseInputMethod) {

        // iscloseInputMethod 0 forces the keyboard visible when the page is in edit mode, and 1
        // leaves the keyboard state alone. An index past the end, possible right after a delete,
        // returns without drawing.
        int pos = m_itemPosition;

        if (pos >= mModelEntityList.size()) {
            Clog.v("越界" + pos);
            return;
        }

        // Get the reserved of model entity
        MainModelEntity mainModelEntity = mModelEntityList.get(pos);
        // Real data of the model entity.
        ModelEntity entity = mainModelEntity.entity;
        // View of the model entity.
        View viewItem = m_recyclerView.getLayoutManager().findViewByPosition(pos);
        Clog.v("显示标签：" + m_itemPosition + ",ID?" + mainModelEntity.entity.getId() + ",竖版？" + mainModelEntity.entity.isVertical()
                + ",编辑?" + mainModelEntity.isOnEdit + ",横心仪:" + mainModelEntity.entity.getHorzFavoriteId()
                + ",竖心仪:" + mainModelEntity.entity.getVertFavoriteId() + ",横版图=" + entity.getHorzBmp() + ",竖版图=" + entity.getVertBmp());
        // The fixed first page always shows the same name and size, never a left arrow, and a
        // right arrow only when other pages exist. It always shows as saved, and the heart is
        // empty when no one is logged in.
        if (pos == 0) {
            setBackGroungNameSize("纯白", "30x12");

            if (mModelEntityList.size() == 1) {
                setIsTrueLogoShow(false, false);
            } else {
                setIsTrueLogoShow(false, true);
            }
            drawLabelVerticalStatus(false);
            drawLabelSavedStatus(true);
            if (TextUtils.isEmpty(userId)) {
                drawLabelFavoritedStatus(false);
            } else {
                setOnFavorited(mainModelEntity);
            }

        } else {

            setBackGroungNameSize(entity.getItemName(), entity.getItemSize());
            // The right arrow hides on the last page; for example, with 4 entries, page 3 hides it
            // because 3 < 3 is false.
            setIsTrueLogoShow(true, pos < mModelEntityList.size() - 1);

            // A positive ID means the entity has been given one through a save, a template or a
            // favorite, so its saved and favorite state is looked up. An entity without one always
            // shows both icons empty.
            if (entity.getId() > 0) {
                drawLabelSavedStatus(m_savedList.inSaved(mainModelEntity));
                if (TextUtils.isEmpty(userId)) {
                    drawLabelFavoritedStatus(false);
                } else {
                    setOnFavorited(mainModelEntity);
                }
            } else {
                drawLabelFavoritedStatus(false);
                drawLabelSavedStatus(false);
            }
            drawLabelVerticalStatus(entity.isVertical());

        }
        // In edit mode the rich editor replaces the rendered image, takes focus, and, when asked
        // with 0, forces the keyboard visible.
        if (mainModelEntity.isOnEdit) {
            ControlUtils.changeLabelView(false, pos, bannerAdapter);
            if (viewItem != null) {
                RichEditText et_show_banner_thing = (RichEditText) viewItem.findViewById(R.id.et_show_banner_thing);
                et_show_banner_thing.setFocusable(true);
                et_show_banner_thing.setFocusableInTouchMode(true);
                et_show_banner_thing.requestFocus();

                if (iscloseInputMethod == 0) {
                    // 显示软键盘
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    Clog.v("!!!");
                }
            } else {
                Clog.v("严重 " + pos);
            }
        } else {
            // Outside edit mode, a bitmap cached on disk for the current orientation is shown
            // directly. Only when it is missing does BuildLabelBmp render a new one, which arrives
            // later through the handler and is cached there.
            m_isPreview = false;
            if (entity.isVertical()) {
                // 使用保留图进行显示
                String fileName = mainModelEntity.entity.getVertBmp();
                Clog.v("使用保留图:" + fileName);
                Bitmap oldBmp = KMBitmap.loadBmpFromFile(fileName);
                if (oldBmp != null) {
                    if (viewItem != null) {
                        ImageView iv = (ImageView) viewItem.findViewById(R.id.iv_preview_view);

                        /*********************** 恢复临时缓存图 ***********************/
                        iv.setImageBitmap(oldBmp);
                        Clog.v("ll=" + iv.getLeft() + "," + iv.getRight());

                        ControlUtils.changeLabelView(true, pos, bannerAdapter);
                    }
                } else {

                    BuildLabelBmp.showVerticalLabel(MainActivity.this, mainModelEntity, viewItem, m_itemPosition);
                }

            } else {
                // 画横版背景图
                String fileName = mainModelEntity.entity.getHorzBmp();
                Clog.v("使用保留图:" + fileName);
                Bitmap oldBmp = KMBitmap.loadBmpFromFile(fileName);
                if (oldBmp != null) {
                    if (viewItem != null) {
                        ImageView iv = (ImageView) viewItem.findViewById(R.id.iv_preview_view);

                        /*********************** 恢复临时缓存图 ***********************/
                        iv.setImageBitmap(oldBmp);
                        Clog.v("ll=" + iv.getLeft() + "," + iv.getRight());
                    }

                    ControlUtils.changeLabelView(true, pos, bannerAdapter);
                } else {
                    BuildLabelBmp.showHorizLabel(MainActivity.this, mainModelEntity, viewItem, m_itemPosition);
                }

            }
        }

    }


    /**
     * Copies the logged-in user ID from preferences into the static field. It becomes an empty
     * string after logout, because logout clears those preferences.
     */
    public void loadUserId() {

        SharedPreferences shareds = getSharedPreferences("third_party_landing",
                MODE_PRIVATE);
        userId = shareds.getString("userID", "");

    }

    /**
     * Checks the ID that belongs to the label's current orientation, so turning a label can change
     * its heart icon. A null ID never matches, because no null is added to the list.
     */
    private void setOnFavorited(MainModelEntity mainModelEntity) {
        if (mainModelEntity.entity.isVertical()) {
            drawLabelFavoritedStatus(favoiterMouldListM.contains(mainModelEntity.entity.getVertFavoriteId()));
        } else {
            drawLabelFavoritedStatus(favoiterMouldListM.contains(mainModelEntity.entity.getHorzFavoriteId()));
        }
    }

    private void drawLabelFavoritedStatus(Boolean flog) {
        if (flog) {
            iv_favorite.setImageResource(R.drawable.collection);
        } else {
            iv_favorite.setImageResource(R.drawable.collection_null);
        }
    }

    /**
     * Posted to the main looper so that callers on any thread can use it. The icon changes after
     * the current main-thread message finishes.
     */
    private void drawLabelSavedStatus(boolean saved) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                iv_moudle_save.setImageResource(saved ? R.drawable.saved : R.drawable.save_null);
            }
        });
    }

    private void drawLabelVerticalStatus(boolean vertical) {
        Clog.v("画横竖状态：" + vertical);

        iv_test_vertical.setImageResource(vertical ? R.drawable.function_button_shu : R.drawable.function_button_heng);
    }

    /**
     * The left arrow means earlier pages exist and the right arrow means later pages exist; a
     * hidden arrow takes no space because GONE is used.
     */
    private void setIsTrueLogoShow(Boolean left, Boolean right) {
        if (left) {
            iv_arow_left_black.setVisibility(View.VISIBLE);
        } else {
            iv_arow_left_black.setVisibility(View.GONE);
        }
        if (right) {
            iv_arow_right_black.setVisibility(View.VISIBLE);
        } else {
            iv_arow_right_black.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes are given in millimetres; for example, "30x12" is shown as "30x12mm". In debug mode
     * the name gets the page index in front, so page 2 named "A" shows "2A".
     */
    private void setBackGroungNameSize(String name, String size) {

        String view_name = bDEBUG ? m_itemPosition + name : name;

        tv_show_label_name.setText(view_name);
        String link = size + "mm";
        tv_show_module_banckground_size.setText(link);

    }

    /**
     * Returns the first completely visible position and its start offset, and as a side effect
     * sets m_itemPosition. The loop checks attached children from index 0 along the helper's
     * vertical axis and stops at the first child that lies fully inside the padded bounds. If no
     * child qualifies, m_itemPosition keeps its old value and the offset stays 0.
     */
    private int[] getRecyclerViewCurPosition(LinearLayoutManager linearLayoutManager) {
        int[] recyclerViewItemPositionInfo = new int[2];

        //get first completely visible item position
        recyclerViewItemPositionInfo[0] = linearLayoutManager.findFirstCompletelyVisibleItemPosition();

        //get the current item top offset from top edge of RecyclerView.
        OrientationHelper oryHelper = OrientationHelper.createOrientationHelper(linearLayoutManager, OrientationHelper.VERTICAL);
        int start = oryHelper.getStartAfterPadding();
        int end = oryHelper.getEndAfterPadding();

        int childCount = mModelEntityList.size();
        int childStart = -1;
        int index = 0;

        // With an empty list, step is -1 and the loop condition 0 != 0 is false at once, so no
        // child is read.
        int step = childCount > 0 ? 1 : -1;

        for (int i = index; i != childCount; i += step) {
            View child = m_recyclerView.getChildAt(i);
            if (child == null) {
                continue;
            }
            final int childStartTmp = oryHelper.getDecoratedStart(child);
            final int childEndTmp = oryHelper.getDecoratedEnd(child);

            if (childStartTmp < end && childEndTmp > start) {

                // Condition make sure completely visible item position.
                if (childStartTmp >= start && childEndTmp <= end) {
                    childStart = childStartTmp;
                    recyclerViewItemPositionInfo[1] = childStart;
                    //get first completely visible item top offset
                    m_itemPosition = Math.abs(recyclerViewItemPositionInfo[0]);
                    return recyclerViewItemPositionInfo;
                }
            }
        }
        return recyclerViewItemPositionInfo;
    }

    /**
     * The login type picks the header: empty means logged out and shows the login link; "1" shows
     * a nickname and loads the avatar from a URL; "2" greets with the last four characters of the
     * stored name, so that name needs at least four characters. Both logged-in types also fetch
     * the favorite IDs again.
     */
    private void judgemenLogin() {

        SharedPreferences shared = getSharedPreferences("third_party_landing",
                MODE_PRIVATE);

        String type = shared.getString("type", "");
        String name = shared.getString("name", "");
        String url = shared.getString("img", "");
        String userId = shared.getString("userID", "");

        if (type == null || type.isEmpty()) {
            iv_show_user_ph.setVisibility(View.VISIBLE);
            tv_show_application_of_nickname.setText("");
            iv_show_application_of_avatar.setImageResource(R.drawable.main_person);
        } else {
            if (type.equals("1")) {
                loadAllFavoritedIds(userId);
                iv_show_user_ph.setVisibility(View.GONE);
                tv_show_application_of_nickname.setText(name);
                Glide.with(this).load(url).into(iv_show_application_of_avatar);
            } else if (type.equals("2")) {
                loadAllFavoritedIds(userId);
                iv_show_user_ph.setVisibility(View.GONE);

                String phone = name.substring(name.length() - 4);
                tv_show_application_of_nickname.setText("你好" + phone + "!");
                iv_show_application_of_avatar.setImageResource(R.drawable.login_phone);
            }
        }

    }

    /**
     * 删除目录下的全部文件（清除缓存）
     */
    private static void deleteFiles(File dir) {
        // Deletes depth-first, so subfolders are emptied before they are removed. The folder
        // passed in is kept, and failed deletes are ignored.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFiles(file);
                file.delete();
            }
        }
    }

    /**
     * 单击监听
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // One handler for every clickable view, including the toolbar above the keyboard, which
        // showKeyboardTopPopupWindow wires to this method. Actions that touch files are wrapped in
        // a storage permission check whose callback runs only once permission is granted, possibly
        // later through onRequestPermissionsResult.
        switch (v.getId()) {
            case R.id.tv_number:
                // Loads the copies picker data. showDataView's mode 2 then turns the two selected
                // wheels into a number for tv_number.
                parseData("shownumber.json");
                showDataView("打印份数选择", 2);

                break;
            case R.id.iv_test_vertical:

                PermissionStorageCallBack turnCallBack = new PermissionStorageCallBack() {
                    @Override
                    public void hasPermission() {
                        doTurnHorzVert();
                    }
                };
                PermissionStorage.check(this, turnCallBack);

                break;
            case R.id.iv_favorite:  //收藏
                // isFastClick throttles repeated taps, so a double tap cannot start two favorite
                // uploads.
                if (PublicMethod.isFastClick()) {
                    PermissionStorageCallBack callBack = new PermissionStorageCallBack() {
                        @Override
                        public void hasPermission() {
                            doactionFavoriteLabel();
                        }
                    };
                    PermissionStorage.check(this, callBack);
                }
                break;
            case R.id.iv_scan:

                phoneScanIt();
                break;
            case R.id.iv_preview:  //模版预览

                // Toggles between the print preview and the normal rendering. The preview state
                // comes from m_isPreview, which the MSG_SHOW handlers set.
                MainModelEntity mainModelEntity2 = mModelEntityList.get(m_itemPosition);
                View viewItem = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);

                if (!m_isPreview) {
                    // 开始预览
                    BuildLabelBmp.showPrintView(MainActivity.this, mainModelEntity2, m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition),
                            m_itemPosition);

                } else {
                    // 取消预览
                    if (mainModelEntity2.entity.isVertical()) {
                        BuildLabelBmp.showVerticalLabel(MainActivity.this, mainModelEntity2, viewItem, m_itemPosition);
                        setOnFavorited(mainModelEntity2);
                    } else {
                        BuildLabelBmp.showHorizLabel(MainActivity.this, mainModelEntity2, viewItem, m_itemPosition);
                        setOnFavorited(mainModelEntity2);
                    }
                }
                break;
            case R.id.iv_person_center:
                judgemenLogin();
                // The drawer is locked closed against swipes in init, but opening it from code
                // still works.
                drawer.openDrawer(Gravity.LEFT);
                break;
            case R.id.iv_show_user_ph:
                Intent intent = new Intent(this, Persion_LoginForPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_save_list_message:  //保存到列表

                dataSaveWithPermission();
                break;
            case R.id.iv_delete: //删除数据
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setMessage("删除后不可恢复呦 一定要删除吗？");
                builder.setTitle("您正在进行删除标签的操作");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The delete itself runs in the handler on the main thread; this thread
                        // only posts MSG_DELETE_LABEL, so the list and the adapter are changed
                        // from one thread only.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 删除当前标签
                                MainActivity.this.handler.sendEmptyMessage(IBJGlobal.MSG_DELETE_LABEL);
                            }
                        }).start();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();

                break;
            case R.id.iv_device_ble:  //打印机蓝牙
                Clog.v("暂停打印机监视，准备切换打印机...");
                // Monitoring is paused so it does not reconnect while the user picks a printer. A
                // printer still in state 3, connecting, is closed first.
                ThreadAutoMonitorPrinter.pauseMonitor();
                if (MainActivity.printerConnState == 3) {
                    KMGlobal.getPrintProc().closePrinter();

                }
                connectBluetooth();
                break;

            case R.id.iv_printing:

                // Branches on printerConnState: 3, connecting, resets and shows the picker; 1 or 5
                // prints; 2 or 0 opens the picker. While printing, the click listener is removed
                // to block repeat jobs until onSetStatus or onSetProgress sets it again.
                if (printerConnState == 3) {
                    Clog.v("进行打印，进入手动联接...");
                    ThreadAutoMonitorPrinter.pauseMonitor();
                    KMGlobal.getPrintProc().closePrinter();
                    connectBluetooth();
                } else if (printerConnState == 1 || printerConnState == 5) {
                    iv_printing.setOnClickListener(null);
                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);

                    Glide.with(MainActivity.this).load(R.drawable.printer).apply(options)
                            .into(iv_printing_gif);

                    // Batch bitmaps prepared by batchPrinting are printed only when they were
                    // built for the page now shown. Otherwise the single label is built again for
                    // printing.
                    if (BuildLabelBmp.batchBitmaps != null && BuildLabelBmp.batchBitmaps.size() > 0) {
                        if (m_itemPosition == BuildLabelBmp.postion) {
                            batchExecutionPrinting();
                        } else {
                            BuildLabelBmp.buildPrintLabel(MainActivity.this, mModelEntityList.get(m_itemPosition),
                                    m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition));
                        }
                    } else {
                        BuildLabelBmp.buildPrintLabel(MainActivity.this, mModelEntityList.get(m_itemPosition),
                                m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition));

                    }
                } else if (printerConnState == 2) {
                    iv_printing_gif.setImageResource(R.drawable.printer);

                    ThreadAutoMonitorPrinter.pauseMonitor();
                    connectBluetooth();
                } else if (printerConnState == 0) {
                    ThreadAutoMonitorPrinter.pauseMonitor();
                    connectBluetooth();
                }
                break;

            case R.id.iv_expression:  //表情动画
                // 转自定义表情输入窗

                PermissionStorageCallBack permissionStorageCallBack = new PermissionStorageCallBack() {
                    @Override
                    public void hasPermission() {
                        doShowLookDialog();
                    }
                };
                PermissionStorage.check(this, permissionStorageCallBack);


                break;

            case R.id.ll_moudle_size_color:  //模板大小颜色筛选
                PermissionStorageCallBack newLabelCallBack = new PermissionStorageCallBack() {
                    @Override
                    public void hasPermission() {
                        doNewLabel();
                    }
                };
                PermissionStorage.check(this, newLabelCallBack);

                break;
            case R.id.iv_number_reduce:
                // The count never goes below 1; at "1" it stays 1 and shows a toast. The text must
                // hold an integer, which the picker and these buttons always write.
                int count = Integer.parseInt(tv_number.getText().toString());
                if (count > 1) {
                    count = count - 1;
                } else {
                    KMToast.show("已经是最小份数！！");
                }
                tv_number.setText(String.valueOf(count));

                break;
            case R.id.iv_number_plus:
                // There is no upper limit on the number of copies here.
                int plus_count = Integer.parseInt(tv_number.getText().toString());
                plus_count = plus_count + 1;
                tv_number.setText(String.valueOf(plus_count));
                break;
            case R.id.iv_more:
                MoreDialog moreDialog = new MoreDialog(MainActivity.this);
                moreDialog.setClickListener(new MoreDialog.ClickListener() {
                    @Override
                    public void positive(@NonNull int fontcolor) {
                        // Maps the MoreDialog choice: 0 font, 1 time insert, 2 date insert, 3
                        // quick print, 4 banner print, 5 text file print, 6 batch print. Choices 1
                        // and 2 are refused on the fixed first page.
                        switch (fontcolor) {
                            case 0:
                                PermissionStorageCallBack fontCallBack = new PermissionStorageCallBack() {
                                    @Override
                                    public void hasPermission() {
                                        selectFont();
                                    }
                                };
                                PermissionStorage.check(MainActivity.this, fontCallBack);

                                break;
                            case 1:
                                if (m_itemPosition == 0) {
                                    KMToast.show("当前页面不可编辑");
                                } else {
                                    enterEditor();

                                    parseData("showtimesdata.json");
                                    showDataView("时间选择", 1);
                                }
                                break;
                            case 2:
                                if (m_itemPosition == 0) {
                                    KMToast.show("当前页面不可编辑");
                                } else {
                                    enterEditor();
                                    parseData("showtime.json");
                                    istimes_format = "2";
                                    showDataViews();
                                }
                                break;
                            case 3: //重复、小票打印
                                quickPrinting();
                                break;
                            case 4://条幅打印
                                superLongPrinting();
                                break;
                            case 5://文本打印
                                textPrinting();
                                break;
                            case 6:
                                batchPrinting();
                                break;
                        }
                    }


                });
                moreDialog.show();

                break;
            case R.id.iv_font_reduction:
                if (m_itemPosition > 0) {
                    // Lowers the size by one but not below 18; for example, 24 becomes 23, 18
                    // stays 18, and a stored 10 is raised to 18.
                    size = mModelEntityList.get(m_itemPosition).entity.getItemFontSize();
                    if (size <= 18) {
                        size = 18;
                    }
                    if (size > 18) {
                        size = size - 1;
                    }
                    setFontSize(size);
                }
                break;
            case R.id.iv_font_size:
                if (m_itemPosition > 0) {
                    size = mModelEntityList.get(m_itemPosition).entity.getItemFontSize();

                    // Raises the size by one but not above 38; for example, 37 becomes 38 and a
                    // stored 40 is lowered to 38.
                    if (size >= 38) {
                        size = 38;
                    } else {
                        size = size + 1;
                    }
                    setFontSize(size);
                }
                break;
            case R.id.iv_fond_bold:
                if (m_itemPosition > 0) {
                    MainModelEntity mainModelEntity1 = mModelEntityList.get(m_itemPosition);
                    // setIsBlod already writes the flag into the entity, so the explicit setBold
                    // that follows stores the same value.
                    if (mainModelEntity1.entity.isBold()) {
                        setIsBlod(false);
                        mainModelEntity1.entity.setBold(false);
                    } else {
                        setIsBlod(true);
                        mainModelEntity1.entity.setBold(true);
                    }
                }
                break;
            case R.id.iv_fond_underline:
                if (m_itemPosition > 0) {
                    MainModelEntity mainModelEntity1 = mModelEntityList.get(m_itemPosition);
                    if (mainModelEntity1.entity.isUnderline()) {
                        setIsUnderline(false);
                        mainModelEntity1.entity.setUnderline(false);
                    } else {
                        setIsUnderline(true);
                        mainModelEntity1.entity.setUnderline(true);

                    }
                }
                break;
            case R.id.iv_fond_left:
                if (m_itemPosition > 0) {
                    // Gravity codes stored in the entity are "0" left, "1" center and "2" right,
                    // matching setFontGravity.
                    setFontGravity("0");
                }
                break;
            case R.id.iv_fond_right:
                if (m_itemPosition > 0) {
                    setFontGravity("2");
                }
                break;
            case R.id.iv_fond_center:
                if (m_itemPosition > 0) {
                    setFontGravity("1");
                }
                break;
        }
    }

    /**
     * Needs a network connection because templates come from the server. The limit passed on is 10
     * when logged out and 15 when logged in. Checks here use "greater than", and
     * newLabelwithTemplate uses "at least" when it must append: a logged-out user with 10 labels
     * passes this check but is refused there, and with 11 is refused here.
     */
    private void doNewLabel() {//添加模板弹出框
        if (PublicMethod.NetUtil.getNetWorkStart(this) == PublicMethod.NetUtil.NETWORK_NONE) {
            KMToast.show("暂无网络！！");
        } else {
            TemplateDialog templateDialog = new TemplateDialog(MainActivity.this);
            templateDialog.setClickListener(new TemplateDialog.ClickListener() {
                @Override
                public void itemClick(String url, String styleName, String size, String left, String top, String right, String bottom) {
                    SharedPreferences shareds = getSharedPreferences("third_party_landing", MODE_PRIVATE);
                    String userId = shareds.getString("userID", "");
                    if (userId.isEmpty()) {
                        if (mModelEntityList.size() > 10) {
                            KMToast.show("已达上限！请登录后继续操作！！");
                        } else {
                            newLabelwithTemplate(size, styleName, left, top, right, bottom, url, 10);
                        }
                    } else {
                        if (mModelEntityList.size() > 15) {
                            KMToast.show("已达上限！！");
                        } else {
                            newLabelwithTemplate(size, styleName, left, top, right, bottom, url, 15);
                        }
                    }

                }
            });
            templateDialog.show();
        }

    }

    /**
     * Flips orientation on the entity, renders the other orientation through BuildLabelBmp, and
     * refreshes the heart, orientation and saved icons. The heart can change because each
     * orientation has its own favorite ID.
     */
    private void doTurnHorzVert() {
        int pos = m_itemPosition;
        if (pos == 0) {
            KMToast.show("当前标签不可切换！");
            return;
        }

        MainModelEntity mainModelEntity = mModelEntityList.get(pos);
        ModelEntity entity = mainModelEntity.entity;

        View viewItem = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
        if (entity.isVertical()) {
            entity.setVertical(false);
            // 显示为横向布局
            BuildLabelBmp.showHorizLabel(MainActivity.this, mainModelEntity, viewItem, m_itemPosition);
            setOnFavorited(mainModelEntity);
            drawLabelVerticalStatus(false);
            drawLabelSavedStatus(m_savedList.inSaved(mainModelEntity));
        } else {
            entity.setVertical(true);
            // 显示为直向布局
            BuildLabelBmp.showVerticalLabel(MainActivity.this, mainModelEntity, viewItem, m_itemPosition);

            setOnFavorited(mainModelEntity);
            drawLabelVerticalStatus(true);
            drawLabelSavedStatus(m_savedList.inSaved(mainModelEntity));
        }

    }

    /**
     * Enters edit mode before the dialog so that the font applies to the current editor. A chosen
     * path that is missing, null or one character long falls back to the font bundled in assets,
     * which is loaded with createFromAsset instead of createFromFile.
     */
    private void selectFont() {
        enterEditor();
        FontListStyle fontListStyle = new FontListStyle(MainActivity.this);
        fontListStyle.setClickListener(new FontListStyle.FontListStylelison() {
            @Override
            public void positive(@NonNull String address) {
                String fontName = address;
                if (fontName != null && fontName.length() > 1) {
                    File file = new File(fontName);

                    if (!file.exists()) {
                        fontName = "fonts/DroidSansFallbackFull.ttf";
                        MainActivity.useFonts(true, fontName, MainActivity.this);

                    } else {
                        MainActivity.useFonts(false, fontName, MainActivity.this);
                    }
                } else {
                    fontName = "fonts/DroidSansFallbackFull.ttf";
                    MainActivity.useFonts(true, fontName, MainActivity.this);

                }
                // The stored style is the actual font used; for example, a deleted font file
                // stores the asset path. The label is then marked unsaved and redrawn with the
                // keyboard shown.
                mModelEntityList.get(m_itemPosition).entity.setItemFontStyle(fontName);
                drawLabelSavedStatus(false);
                drawCurrentLabel(0);
            }

            @Override
            public void itemNotchang() {
                // 外部点返回
                drawCurrentLabel(0);
            }
        });
        fontListStyle.show();

    }

    /**
     * Sets is_add_look before opening the dialog so that the keyboard closing behind it does not
     * end edit mode. A text emoticon is inserted at the cursor, a bitmap is inserted through
     * setImg, delete removes the character before the cursor, and closing the dialog clears the
     * flag and leaves the editor.
     */
    private void doShowLookDialog() {
        Clog.v("按下表情");
        is_add_look = true;
        enterEditor();
        EmoticonDialog emoticonDialog = new EmoticonDialog(MainActivity.this);
        emoticonDialog.setClickListener(new EmoticonDialog.ClickListener() {
            @Override
            public void itemClick(String add, Bitmap bitmap) {
                if (m_recyclerView != null) {
                    if (m_recyclerView.getLayoutManager() != null) {
                        View view = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
                        if (view != null) {
                            RichEditText et_show_banner_thing = (RichEditText) view.findViewById(R.id.et_show_banner_thing);

                            if (bitmap == null) {

                                /*********************** 插入表情 ***********************/
                                richEditTextesIndex = et_show_banner_thing.getSelectionStart();
                                if (richEditTextesIndex < 0) {
                                    richEditTextesIndex = 0;
                                }
                                et_show_banner_thing.getEditableText().insert(richEditTextesIndex, add);

                            } else {

                                /*********************** 添加图片本地 ***********************/
                                if (richEditTextesIndex < 0) {
                                    richEditTextesIndex = 0;
                                }
                                richEditTextesIndex = et_show_banner_thing.getSelectionStart();
                                et_show_banner_thing.setImg(bitmap, add, richEditTextesIndex);

                            }

                        }
                    }
                }
            }

            @Override
            public void itemDelete() {
                View view = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);

                if (view != null) {
                    RichEditText et_show_banner_thing = (RichEditText) view.findViewById(R.id.et_show_banner_thing);
                    richEditTextesIndex = et_show_banner_thing.getSelectionStart();
                    if (richEditTextesIndex > 0) {
                        // Deletes one character before the cursor; at offset 0 there is nothing
                        // before it, so nothing happens.
                        et_show_banner_thing.getEditableText().delete(richEditTextesIndex - 1, richEditTextesIndex);
                    }
                }
            }

            @Override
            public void itemNotchang() {
                is_add_look = false;
                Clog.v("隐藏表情窗");
                leaveEditor();
            }
        });
        emoticonDialog.show();
    }

    /**
     * Starts the barcode scanner only after camera permission is granted, limited to
     * one-dimensional codes and using ScanActivity as the capture screen. The result comes back
     * through onActivityResult and is looked up by getOneDimensionalCodeData.
     */
    public void phoneScanIt() {
        PermissionCameraCallBack permissionCameraCallBack = new PermissionCameraCallBack() {
            @Override
            public void hasPermission() {
                IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
                // 设置要扫描的条码类型，ONE_D_CODE_TYPES：一维码，QR_CODE_TYPES-二维码
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                integrator.setCaptureActivity(ScanActivity.class);
                integrator.setPrompt("将标签纸包装上的一维码放入框内\n           即可获取云端模板\n");        //底部的提示文字，设为""可以置空
                integrator.setCameraId(0);           //前置或者后置摄像头
                integrator.setBeepEnabled(true);    //扫描成功的提示音
                integrator.setBarcodeImageEnabled(true);
                integrator.initiateScan();
            }
        };
        PermissionCamera.check(MainActivity.this, permissionCameraCallBack);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the results to PermissionBase, which runs the callback that the earlier
        // PermissionStorage or PermissionCamera check registered.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //收到授权结果时调用onRequestResult方法,并回到callBack中
        PermissionBase.onRequestResult(MainActivity.this, requestCode, grantResults);
    }

    /**
     * Creates the "ymj" folder in external storage if it is absent. A failed mkdir is only logged,
     * and the data is reloaded either way.
     */
    private void reinitStorageEnvironment() {

        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ymj");
        if (!folder.exists() && !folder.isDirectory()) {
            if (!folder.mkdir()) {

                Clog.v("数据目录未创建成功");
            }
        }

        reloadData();
    }

    /**
     * A static count of registrations, so the permission receiver is registered once even if
     * several instances of this activity are created.
     */
    static private int ccReg = 0;
    static BroadcastReceiver mainBroadcastReceiver;

    /**
     * When the storage or Bluetooth permission is granted, the folder setup and data reload run
     * again, because the first attempt may have run without storage access.
     */
    private void registerBroadcastReceiver() {
        if (ccReg != 0) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        Clog.v("权限广播消息注册");
        filter.addAction("com.brabevia.kmlib.permitstorage");
        filter.addAction("com.brabevia.kmlib.permitbluetooth");

        mainBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Clog.V("MM", "接收广播:" + action.toString());

                if ("com.brabevia.kmlib.permitstorage".equals(action)
                        || "com.brabevia.kmlib.permitbluetooth".equals(action)) {
                    Clog.v("权限允许了: 存储或蓝牙");
                    // 参数允许了，重新扫描环境
                    reinitStorageEnvironment();
                }
            }
        };

        registerReceiver(mainBroadcastReceiver, filter);
        ++ccReg;
    }

    /**
     * Unregisters the permission receiver only if it was registered, keeping ccReg at 0 or 1.
     */
    private void unregisterBroadcastReceiver() {
        if (ccReg > 0) {
            Clog.v("MAINUNREG!!");
            unregisterReceiver(mainBroadcastReceiver);
            --ccReg;
        }
    }

    /**
     * 心仪
     */
    private void doactionFavoriteLabel() {


        // Favoriting needs a logged-in user, a page other than the first, a laid-out view, and no
        // favorite yet for the current orientation. It then saves the label locally and uploads it
        // together with a snapshot image.
        SharedPreferences shareds = getSharedPreferences("third_party_landing",
                MODE_PRIVATE);
        String userId = shareds.getString("userID", "");
        if (userId.isEmpty()) {
            KMToast.show("请登录！！");
        } else {

            int pos = m_itemPosition;
            if (pos == 0) {
                KMToast.show("当前不可心仪！！");
                return;
            }

            MainModelEntity mainModelEntity = mModelEntityList.get(pos);
            ModelEntity entity = mainModelEntity.entity;
            View viewItem = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
            if (viewItem == null) {
                Clog.V("严重错误", m_itemPosition + "标签无显示组件");
                return;
            }

            if (entity.isVertical()) {
                if (favoiterMouldListM.contains(entity.getVertFavoriteId())) {
                    KMToast.show("已心仪！！");
                    return;
                }
            } else {
                if (favoiterMouldListM.contains(entity.getHorzFavoriteId())) {
                    KMToast.show("已心仪！！");
                    return;
                }
            }

            // Serialises the editor text to HTML into the entity first, so that both the local
            // save and the upload carry the latest edits.
            RichEditText et_show_banner_thing = (RichEditText) bannerAdapter.getViewByPosition(m_itemPosition, R.id.et_show_banner_thing);
            if (et_show_banner_thing != null) {
                String content = CustomHtml.toHtml(et_show_banner_thing.getEditableText(), 0);
                if (content != null) {
                    entity.setItemContent(content);
                }
            }

            if (entity.getId() > 0) {
                m_savedList.updateEntity(entity);
            } else {
                entity.setId(CommonUtils.getInstance().getSpMainModelDataId(this));
                m_savedList.addEntity(mainModelEntity);

            }
            drawLabelSavedStatus(true);


            // The print area is sent as "left,top,right,bottom"; for example, 2, 3, 4, 5 becomes
            // "2,3,4,5", the same format that handler message 7 and getFavoiterLiseData split
            // again.
            String area = entity.getLeft() + "," + entity.getTop() + "," + entity.getRight() + "," + entity.getBottom();

            // The snapshot of the page view is sent as base64 text in the form field "img".
            Bitmap bitmap = PublicMethod.createBitmap(viewItem, this);
            bitmap64 = PublicMethod.bitmapToBase64(bitmap);


            upFavoriteLabel(userId, entity.getItemContent(), entity.getBackgroundImgUrl(),
                    area, entity.getItemSize(), entity.getItemName(), entity.getItemGravity(),
                    entity.getItemFontStyle(), String.valueOf(entity.getItemFontSize()), bitmap64, entity.isBold(), entity.isUnderline(), entity.isVertical()
            );

        }
    }

    /**
     * 模版保存
     */
    private void dataSaveWithPermission() {

        // The success toast follows dataSave directly, so it shows whenever dataSave returns
        // without throwing.
        PermissionStorageCallBack p = new PermissionStorageCallBack() {
            @Override
            public void hasPermission() {
                dataSave();
                KMToast.show("保存成功！！");
            }
        };

        PermissionStorage.check(this, p);
    }

    /**
     * Copies the editor HTML into the entity. An already stored entity gets its fields written
     * back: always when it differs from the stored copy, and only when saveIndex is 1 when it is
     * equal. A new entity is given an ID and added. Message 2 refreshes the saved icon.
     */
    public void dataSave() {
        MainModelEntity mainModelEntity = mModelEntityList.get(m_itemPosition);
        RichEditText et_show_banner_thing = (RichEditText) bannerAdapter.getViewByPosition(m_itemPosition, R.id.et_show_banner_thing);
        if (et_show_banner_thing != null) {
            String content = CustomHtml.toHtml(et_show_banner_thing.getEditableText(), 0);
            if (content != null) {
                mainModelEntity.entity.setItemContent(content);
            }
        }

        ModelEntity entity = mainModelEntity.entity;
        /*********************** 保存真实数据 ***********************/
        if (m_savedList.findById(entity.getId()) != null) {
            ModelEntity m_entity = m_savedList.findById(entity.getId());

            if (m_entity != null) {
                if (entity.Equals(m_entity)) {  //数据相等
                    if (saveIndex == 1) { //保存
                        m_entity.setVertical(entity.isVertical());
                        m_entity.setVertBmp(entity.getVertBmp());
                        m_entity.setHorzBmp(entity.getHorzBmp());
                        m_entity.setItemContent(entity.getItemContent());
                        m_entity.setItemFontSize(entity.getItemFontSize());
                        m_entity.setItemFontStyle(entity.getItemFontStyle());
                        m_entity.setItemGravity(entity.getItemGravity());
                        m_entity.setUnderline(entity.isUnderline());
                        m_entity.setBold(entity.isBold());
                        m_savedList.updateEntity(m_entity);
                        handler.sendEmptyMessage(2);
                    }

                } else {
                    m_entity.setVertical(entity.isVertical());
                    m_entity.setVertBmp(entity.getVertBmp());
                    m_entity.setHorzBmp(entity.getHorzBmp());
                    m_entity.setItemFontSize(entity.getItemFontSize());
                    m_entity.setItemContent(entity.getItemContent());
                    m_entity.setItemFontStyle(entity.getItemFontStyle());
                    m_entity.setItemGravity(entity.getItemGravity());
                    m_entity.setUnderline(entity.isUnderline());
                    m_entity.setBold(entity.isBold());
                    // Only the favorite ID of the current orientation is copied, so the other
                    // orientation keeps its stored ID.
                    if (entity.isVertical()) {
                        m_entity.setVertFavoriteId(entity.getVertFavoriteId());
                    } else {
                        m_entity.setHorzFavoriteId(entity.getHorzFavoriteId());
                    }
                    m_savedList.updateEntity(m_entity);
                    handler.sendEmptyMessage(2);
                }
            }

        } else {
            entity.setId(CommonUtils.getInstance().getSpMainModelDataId(this));
            m_savedList.addEntity(mainModelEntity);
        }

        drawLabelSavedStatus(true);
    }

    /**
     * Preselects the current printer name when a connection exists; otherwise it clears the
     * selection. The "blueType" preference chooses the dialog: "2" opens the printer settings
     * dialog, while "1", any other number or an empty value opens the serial-profile device list.
     */
    private void connectBluetooth() {
        if (KMGlobal.getInstance().needConnected()) {
            DialogSppAdapter.changeSelectedName(KMGlobal.getPrintProc().getPrinterName());
        } else {
            DialogSppAdapter.changeSelected(-1);
            DialogSppAdapter.changeSelectedName("1");

        }

        SharedPreferences sharedPreferences = getSharedPreferences("Bluetooth_parameters", MODE_PRIVATE);
        String blueType = sharedPreferences.getString("blueType", "");

        if (blueType != null && blueType.length() > 0) {

            int type = Integer.parseInt(blueType);

            if (type == 1) {
                DialogSPPSelect.Show(MainActivity.this);
            } else if (type == 2) {
                DialogPrinterSetting.show(MainActivity.this);
            } else {
                DialogSPPSelect.Show(MainActivity.this);
            }

        } else {
            DialogSPPSelect.Show(MainActivity.this);
        }
    }


    /**
     * Reuses the last entry when it has no ID and is not the fixed first page; otherwise it
     * appends a new entry, refusing once the list holds number entries. For example, with entries
     * [first page, A with ID 5] and number 10, a new entry goes to index 2. The handler then
     * scrolls to the last page and enters edit mode.
     */
    private void newLabelwithTemplate(String size, String styleName, String left, String top, String right, String bottom, String url, int number) {
        Clog.v("新建标签");

        int pos = mModelEntityList.size() - 1;
        MainModelEntity lastEntity = mModelEntityList.get(pos);
        MainModelEntity newMainModelEntity;
        boolean isNewItem = false;

        if (lastEntity.entity.getId() > 0 || mModelEntityList.size() == 1) {
            isNewItem = true;
            if (mModelEntityList.size() >= number) {
                KMToast.show("已达上限！！");
                return;
            }

            newMainModelEntity = new MainModelEntity();
        } else {
            newMainModelEntity = lastEntity;
        }

        // Every template label starts unformatted: empty text, style code "1", which
        // saveModelLiseData treats as the asset fallback, center gravity "1", size 24, horizontal,
        // and no favorite IDs in either orientation.
        ModelEntity model = newMainModelEntity.entity;
        model.setItemContent("");
        model.setItemSize(size);
        model.setItemName(styleName);
        model.setItemFontStyle("1");
        model.setItemGravity("1");
        model.setItemFontSize(24);
        model.setHorzFavoriteId(null);
        model.setVertFavoriteId(null);
        // The area parts must be integer strings; for example, "2" becomes the left margin 2.
        model.setLeft(Integer.parseInt(left));
        model.setTop(Integer.parseInt(top));
        model.setRight(Integer.parseInt(right));
        model.setBottom(Integer.parseInt(bottom));
        model.setUnderline(false);
        model.setBold(false);

        model.setId(CommonUtils.getInstance().getSpMainModelDataId(this));

        model.setBackgroundImgUrl(url);

        model.setVertical(false);
        model.setDirty();

        if (isNewItem) {
            mModelEntityList.add(newMainModelEntity);
            Clog.v("新建-新增项目：当前位置=" + m_itemPosition + ",新增位置=" + (pos + 1));
        } else {
            Clog.v("新建-替换项目：当前位置=" + m_itemPosition + ",替换位置=" + pos);
        }

        bannerAdapter.setNewData(mModelEntityList);
        bannerAdapter.notifyDataSetChanged();
        // 新建成功
        handler.sendEmptyMessage(IBJGlobal.MSG_SCROLLLAST_TOEDIT);

    }


    /**
     * Builds a new label from the favorite that the history screen chose, using the static fields
     * that screen filled. It is refused when 15 labels exist and the last one is saved. The new
     * label is saved at once, appended, and opened for editing.
     */
    private void getFavoiterLiseData() {
        Clog.v("使用心仪：" + HistoryPrintingActivity.contextes);
        if (HistoryPrintingActivity.contextes == null) {
            Clog.v("Contextes=null");
            return;
        }
        int pos = mModelEntityList.size() - 1;
        MainModelEntity mainModelEntity;

        if (mModelEntityList.get(pos).entity.getId() > 0 || mModelEntityList.size() == 1) {
            if (mModelEntityList.size() >= 15) {
                KMToast.show("本地标签数量已达上限！！");
                Clog.v("标签数量已达上限,返回");
                return;
            } else {
                mainModelEntity = new MainModelEntity();
            }
        }

        mainModelEntity = new MainModelEntity();
        ModelEntity entity = mainModelEntity.entity;
        mainModelEntity.isOnEdit = true;

        entity.setItemContent(HistoryPrintingActivity.contextes);
        entity.setItemName(HistoryPrintingActivity.styleNames);
        entity.setBackgroundImgUrl(HistoryPrintingActivity.styles);
        entity.setItemSize(HistoryPrintingActivity.sizes);
        entity.setItemGravity(HistoryPrintingActivity.alignes);
        entity.setItemFontStyle(HistoryPrintingActivity.fontAddres);
        entity.setBold(Boolean.parseBoolean(HistoryPrintingActivity.bolds));
        entity.setVertical(Boolean.parseBoolean(HistoryPrintingActivity.isVersion));
        entity.setUnderline(Boolean.parseBoolean(HistoryPrintingActivity.underlines));
        entity.setItemFontSize(Integer.parseInt(HistoryPrintingActivity.fontSizes));
        // areaes holds "left,top,right,bottom" and needs at least four parts; for example,
        // "2,3,4,5" gives left 2 and bottom 5.
        List<String> list = Arrays.asList(HistoryPrintingActivity.areaes.split(","));
        entity.setLeft(Integer.parseInt(list.get(0)));
        entity.setTop(Integer.parseInt(list.get(1)));
        entity.setHorzFavoriteId(null);
        entity.setVertFavoriteId(null);
        entity.setRight(Integer.parseInt(list.get(2)));
        entity.setBottom(Integer.parseInt(list.get(3)));

        entity.setId(CommonUtils.getInstance().getSpMainModelDataId(this));

        /*********************** 保存真实数据 ***********************/
        m_savedList.addEntity(mainModelEntity);
        mModelEntityList.add(mainModelEntity);

        bannerAdapter.setNewData(mModelEntityList);
        bannerAdapter.notifyDataSetChanged();
        handler.sendEmptyMessage(IBJGlobal.MSG_SCROLLLAST_TOEDIT);
    }


    /**
     * Only connected printers get the dialog; otherwise the printer picker opens. The chosen
     * option is kept in radioButtonId for MSG_PRINTQUICK_LABEL, and the label bitmap is built and
     * turned 90 degrees before BuildLabelBmp builds the print image.
     */
    public void quickPrinting() {
        if (KMGlobal.getInstance().needConnected()) {
            StreetFighter streetFighter = new StreetFighter(MainActivity.this);
            streetFighter.setClickListener(new StreetFighter.StreetFighterListen() {
                @Override
                public void positive(@NonNull int radioButtonId) {

                    MainActivity.radioButtonId = radioButtonId;
                    MainModelEntity entity = mModelEntityList.get(m_itemPosition);
                    View viewItem = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
                    // The entity stores its font size in dp, and it is turned into pixels here
                    // because the label bitmap is drawn in pixels.
                    int fontSize = UnitConvert.dip2px(entity.entity.getItemFontSize());
                    KMGlobal kmGlobal = KMGlobal.getInstance();

                    //旋转打印
                    allBitmap = PublicMethod.rotate(YMJPrint.buildLabelBitmap(entity, viewItem, fontSize), 90);

                    if (kmGlobal.needConnected()) {
                        if (allBitmap == null) return;
                        //1查连接
                        if (!KMGlobal.getInstance().needConnected()) return;
                        copies = Integer.parseInt(MainActivity.this.tv_number.getText().toString());
                        BuildLabelBmp.buildPrintLabels(MainActivity.this, entity, viewItem);
                    }
                }
            });
            streetFighter.show();

        } else {
            connectBluetooth();
        }

    }

    /**
     * Reads the printer preferences once, before the dialog opens, so changes made while it is
     * open are not seen. The text is drawn at size 70, turned 90 degrees, and sent as one bitmap
     * with the gap type fixed at 0 whether or not preferences exist.
     */
    private void superLongPrinting() {

        SharedPreferences sharedPreferences = getSharedPreferences("Bluetooth_parameters", MODE_PRIVATE);
        String paperType = sharedPreferences.getString("paperType", "");
        String parameterSpeedStr = sharedPreferences.getString("speed", "");
        String parameterDensityStr = sharedPreferences.getString("concentration", "");

        KMGlobal kmGlobal = KMGlobal.getInstance();

        if (kmGlobal.needConnected()) {
            SuperLongText superLongText = new SuperLongText(MainActivity.this);
            superLongText.setClickListener(new SuperLongText.SuperLongTextListen() {
                @Override
                public void positive(@NonNull String font) {
                    // The two leading spaces add blank space at the start of the strip, so the
                    // first letters are not cut off at the edge of the print.
                    font = "  " + font; //前加空格 避免被切图

                    allBitmap = PublicMethod.fromTexts(70f, font);
                    allBitmap = PublicMethod.rotate(allBitmap, 90);

                    if (allBitmap == null) return;
                    //1查连接
                    if (KMGlobal.getInstance().needConnected()) {

                        copies = Integer.parseInt(MainActivity.this.tv_number.getText().toString());


                        if (paperType != null && paperType.length() > 0) {
                            // Stored density and speed are 1-based and the printer takes them
                            // 0-based, except that density "1" maps to 1; for example, "4" gives
                            // 3, while "1" and "2" both give 1. Without a paper type, density 6
                            // and speed 3 are used.
                            if (parameterDensityStr != null && parameterDensityStr.equals("1")) {
                                kmGlobal.printerSync.m_printer.setPrintDensity(1);
                            } else {
                                kmGlobal.printerSync.m_printer.setPrintDensity(Integer.parseInt(parameterDensityStr) - 1);
                            }
                            kmGlobal.printerSync.m_printer.setPrintSpeed(Integer.parseInt(parameterSpeedStr) - 1);
                            kmGlobal.printerSync.m_printer.setGapType(0);
                        } else {
                            kmGlobal.printerSync.m_printer.setPrintDensity(6);
                            kmGlobal.printerSync.m_printer.setPrintSpeed(3);
                            kmGlobal.printerSync.m_printer.setGapType(0);
                        }

                        kmGlobal.preparePrint();
                        kmGlobal.addBitmap(allBitmap);
                        kmGlobal.startPrint();

                    }
                }
            });
            superLongText.show();
        } else {
            connectBluetooth();
        }

    }

    /**
     * Prints a text file chosen in the dialog. A vertical layout keeps the bitmap as drawn, and a
     * horizontal one is turned 90 degrees. The printer settings follow the same rules as banner
     * printing, with the gap type fixed at 0.
     */
    private void textPrinting() {
        SharedPreferences sharedPreferences = getSharedPreferences("Bluetooth_parameters", MODE_PRIVATE);
        String paperType = sharedPreferences.getString("paperType", "");
        String parameterSpeedStr = sharedPreferences.getString("speed", "");
        String parameterDensityStr = sharedPreferences.getString("concentration", "");

        KMGlobal kmGlobal = KMGlobal.getInstance();

        if (kmGlobal.needConnected()) {
            FilesEditText filesEditText = new FilesEditText(MainActivity.this);
            filesEditText.setClickListener(new FilesEditText.FilesEditTextListen() {
                @Override
                public void positive(@NonNull String path, int radioButtonId, boolean isVertical, int lines) {

                    if (isVertical) {
                        allBitmap = PublicMethod.fromTextFile(70f, path, radioButtonId, isVertical, lines);
                    } else {
                        allBitmap = PublicMethod.rotate(PublicMethod.fromTextFile(70f, path, radioButtonId, isVertical, lines), 90);
                    }


                    if (allBitmap == null) return;
                    //1查连接
                    if (KMGlobal.getInstance().needConnected()) {
                        copies = Integer.parseInt(MainActivity.this.tv_number.getText().toString());


                        if (paperType != null && paperType.length() > 0) {
                            if (parameterDensityStr != null && parameterDensityStr.equals("1")) {
                                kmGlobal.printerSync.m_printer.setPrintDensity(1);
                            } else {
                                kmGlobal.printerSync.m_printer.setPrintDensity(Integer.parseInt(parameterDensityStr) - 1);
                            }
                            kmGlobal.printerSync.m_printer.setPrintSpeed(Integer.parseInt(parameterSpeedStr) - 1);
                            kmGlobal.printerSync.m_printer.setGapType(0);
                        } else {
                            kmGlobal.printerSync.m_printer.setPrintDensity(6);
                            kmGlobal.printerSync.m_printer.setPrintSpeed(3);
                            kmGlobal.printerSync.m_printer.setGapType(0);
                        }
                        kmGlobal.preparePrint();
                        kmGlobal.addBitmap(allBitmap);
                        kmGlobal.startPrint();
                    }

                }
            });
            filesEditText.show();
        } else {
            connectBluetooth();
        }


    }

    /**
     * Turns full-width commas into ASCII commas before splitting; for example, "A，B,C" becomes
     * ["A","B","C"]. Only a list with commas prepares batch bitmaps through buildBatchPrintLabel.
     * The editor then shows the first item or the whole input, and the label is rendered again.
     */
    private void batchPrinting() {
        BatchPrintingEditText batchPrintingEditText = new BatchPrintingEditText(MainActivity.this);
        batchPrintingEditText.setClickListener(new BatchPrintingEditText.BatchPrintingEditTextListen() {
            @Override
            public void positive(@NonNull String font) {

                if (font != null && font.length() > 0) {
                    if (m_recyclerView != null) {
                        if (m_recyclerView.getLayoutManager() != null) {
                            View viewItem = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
                            MainModelEntity mainModelEntity = mModelEntityList.get(m_itemPosition);
                            List<String> list;
                            font = font.replace("，", ",");
                            if (font.contains(",")) {
                                list = Arrays.asList(font.split(","));
                                batch_text = list.get(0);
                                BuildLabelBmp.buildBatchPrintLabel(MainActivity.this, mainModelEntity, viewItem, list, m_itemPosition);
                            } else {

                                batch_text = font;
                            }
                            if (viewItem != null) {
                                RichEditText et_show_banner_thing = (RichEditText) viewItem.findViewById(R.id.et_show_banner_thing);
                                et_show_banner_thing.getEditableText().clear();
                                et_show_banner_thing.setText(et_show_banner_thing.getEditableText().append(batch_text));
                                String content = CustomHtml.toHtml(et_show_banner_thing.getEditableText(), 0);
                                if (content != null) {
                                    mModelEntityList.get(m_itemPosition).entity.setItemContent(content);
                                    if (mainModelEntity.entity.isVertical()) {
                                        BuildLabelBmp.showVerticalLabel(MainActivity.this, mainModelEntity, viewItem, m_itemPosition);
                                    } else {
                                        BuildLabelBmp.showHorizLabel(MainActivity.this, mainModelEntity, viewItem, m_itemPosition);
                                    }

                                }
                            }
                        }
                    }
                }

            }
        });
        batchPrintingEditText.show();


    }

    /**
     * Prints each prepared batch bitmap once, so copies equals the batch size and the progress
     * countdown matches. Each bitmap is scaled to the label size in printer dots, then turned 90
     * degrees.
     */
    private void batchExecutionPrinting() {
        SharedPreferences sharedPreferences = getSharedPreferences("Bluetooth_parameters", MODE_PRIVATE);
        String paperType = sharedPreferences.getString("paperType", "");
        String parameterSpeedStr = sharedPreferences.getString("speed", "");
        String parameterDensityStr = sharedPreferences.getString("concentration", "");

        MainModelEntity entity = mModelEntityList.get(m_itemPosition);
        String[] sizeParameters = entity.entity.getItemSize().split("x");

        KMGlobal kmGlobal = KMGlobal.getInstance();
        if (kmGlobal.needConnected()) {
            if (!KMGlobal.getInstance().needConnected()) {
            } else {
                copies = BuildLabelBmp.batchBitmaps.size();


                if (paperType != null && paperType.length() > 0) {
                    if (parameterDensityStr != null && parameterDensityStr.equals("1")) {
                        kmGlobal.printerSync.m_printer.setPrintDensity(1);
                    } else {
                        kmGlobal.printerSync.m_printer.setPrintDensity(Integer.parseInt(parameterDensityStr) - 1);
                    }
                    kmGlobal.printerSync.m_printer.setPrintSpeed(Integer.parseInt(parameterSpeedStr) - 1);
                    // Unlike banner and text printing, labels use the stored paper gap type, with
                    // gap type 2 when no preferences exist.
                    kmGlobal.printerSync.m_printer.setGapType(Integer.parseInt(paperType));
                } else {
                    kmGlobal.printerSync.m_printer.setPrintDensity(6);
                    kmGlobal.printerSync.m_printer.setPrintSpeed(3);
                    kmGlobal.printerSync.m_printer.setGapType(2);
                }

                Bundle bundle = kmGlobal.getPrintParam(copies, 2, 0);
                kmGlobal.preparePrint();


                for (int i = 0; i < BuildLabelBmp.batchBitmaps.size(); i++) {

                    // The size "WxH" in millimetres gives the target pixels; for example, "30x12"
                    // scales to 30 and 12 times PRINT_DOTS_PER_MM. The size string must have two
                    // integer parts.
                    Bitmap pageBitmap = KMBitmap.toScale(BuildLabelBmp.batchBitmaps.get(i), Integer.parseInt(sizeParameters[0]) * UnitConvert.PRINT_DOTS_PER_MM, Integer.parseInt(sizeParameters[1]) * UnitConvert.PRINT_DOTS_PER_MM,
                            BuildLabelBmp.batchBitmaps.get(i).getConfig());

                    pageBitmap = PublicMethod.rotate(pageBitmap, 90);
                    bundle.putInt("PAGE_IDX", i + 1);
                    kmGlobal.addBitmap(pageBitmap);

                }
                kmGlobal.startPrint();
                // Clearing the batch after sending it means the next print tap builds a single
                // label again.
                BuildLabelBmp.batchBitmaps.clear();

            }
        } else {
            connectBluetooth();
        }


    }
    /**
     * 下划线
     */
    public static void setIsUnderline(boolean underline) {
        // Selects all text so that underline applies to the whole editor, then moves the cursor to
        // the end. The index is pulled back by one when it points one past the end, so the entity
        // update does not go out of range; for example, size 3 and index 3 give 2.
        if (m_recyclerView != null) {
            if (m_recyclerView.getLayoutManager() != null) {
                View view = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
                if (view != null) {
                    RichEditText et_show_banner_thing = (RichEditText) view.findViewById(R.id.et_show_banner_thing);
                    Selection.selectAll(et_show_banner_thing.getText());
                    et_show_banner_thing.setUnderline(underline);
                    Selection.removeSelection(et_show_banner_thing.getText());
                    et_show_banner_thing.setMovementMethod(ScrollingMovementMethod.getInstance());
                    et_show_banner_thing.setSelection(et_show_banner_thing.getText().length());

                }
                if (m_itemPosition == mModelEntityList.size()) {
                    m_itemPosition = m_itemPosition - 1;
                }
                mModelEntityList.get(m_itemPosition).entity.setUnderline(underline);
            }
        }

    }

    /**
     * 加粗
     */
    public static void setIsBlod(boolean bold) {
        // Applies bold to all text the same way as setIsUnderline and stores the flag in the
        // entity. The same correction pulls an index one past the end back by one.
        if (m_recyclerView != null) {
            if (m_recyclerView.getLayoutManager() != null) {

                View view = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
                if (view != null) {
                    RichEditText et_show_banner_thing = (RichEditText) view.findViewById(R.id.et_show_banner_thing);
                    Selection.selectAll(et_show_banner_thing.getText());
                    et_show_banner_thing.setBold(bold);
                    Selection.removeSelection(et_show_banner_thing.getText());
                    et_show_banner_thing.setMovementMethod(ScrollingMovementMethod.getInstance());
                    et_show_banner_thing.setSelection(et_show_banner_thing.getText().length());

                }
                if (m_itemPosition == mModelEntityList.size()) {
                    m_itemPosition = m_itemPosition - 1;

                }
                mModelEntityList.get(m_itemPosition).entity.setBold(bold);
            }
        }

    }

    /**
     * 字号
     */
    public static void setFontSize(int size) {
        // Applies the size to all editor text and stores it in the entity. The entity is updated
        // even when the page view is not laid out.
        if (m_recyclerView != null) {
            if (m_recyclerView.getLayoutManager() != null) {

                View view = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
                if (view != null) {
                    RichEditText et_show_banner_thing = (RichEditText) view.findViewById(R.id.et_show_banner_thing);
                    Selection.selectAll(et_show_banner_thing.getText());
                    et_show_banner_thing.setFontSize(size);
                    Selection.removeSelection(et_show_banner_thing.getText());
                    et_show_banner_thing.setMovementMethod(ScrollingMovementMethod.getInstance());
                    et_show_banner_thing.setSelection(et_show_banner_thing.getText().length());

                }
                if (m_itemPosition == mModelEntityList.size()) {
                    m_itemPosition = m_itemPosition - 1;

                }
                mModelEntityList.get(m_itemPosition).entity.setItemFontSize(size);
            }
        }

    }

    /**
     * 对齐方式
     */
    private void setFontGravity(String font) {
        // Applies the gravity code to the editor and stores it. Unlike the static style setters,
        // the entity is updated only when the page view exists. The transparent highlight hides
        // the selection colour.
        if (m_recyclerView != null) {
            if (m_recyclerView.getLayoutManager() != null) {

                View view = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
                if (view != null) {
                    RichEditText et_show_banner_thing = (RichEditText) view.findViewById(R.id.et_show_banner_thing);
                    et_show_banner_thing.setHighlightColor(getResources().getColor(android.R.color.transparent));
                    if (font.equals("1")) {
                        //居中
                        et_show_banner_thing.setGravity(Gravity.CENTER);
                    } else if (font.equals("2")) {
                        //右对齐
                        et_show_banner_thing.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    } else if (font.equals("0")) {
                        //左对齐
                        et_show_banner_thing.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    mModelEntityList.get(m_itemPosition).entity.setItemGravity(font);
                }

            }
        }
    }

    /**
     * Applies the current entity's stored font to its editor. A path to an existing file loads
     * that file, and anything else, such as the default style code "1" or a deleted file, loads
     * the font bundled in assets.
     */
    public static void saveModelLiseData(Context context) {
        if (m_itemPosition == mModelEntityList.size()) {
            m_itemPosition = m_itemPosition - 1;

        }

        String itemFontStyle = mModelEntityList.get(m_itemPosition).entity.getItemFontStyle();

        if (itemFontStyle != null && itemFontStyle.length() > 1) {
            File file = new File(itemFontStyle);

            if (!file.exists()) {
                itemFontStyle = "fonts/DroidSansFallbackFull.ttf";
                MainActivity.useFonts(true, itemFontStyle, context);

            } else {
                MainActivity.useFonts(false, itemFontStyle, context);
            }
        } else {
            itemFontStyle = "fonts/DroidSansFallbackFull.ttf";
            MainActivity.useFonts(true, itemFontStyle, context);

        }

    }

    /**
     * The typeface is set only when the editor has text. The content is serialised to HTML into
     * the entity either way, so calling this also stores the current text.
     */
    public static void useFonts(boolean assetFont, String fontstyle, Context context) {

        if (m_recyclerView != null) {
            if (m_recyclerView.getLayoutManager() != null) {
                View view = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
                if (view != null) {
                    RichEditText et_show_banner_thing = (RichEditText) view.findViewById(R.id.et_show_banner_thing);

                    if (et_show_banner_thing.getText().length() > 0 && et_show_banner_thing.getEditableText() != null) {
                        if (assetFont) {
                            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontstyle);
                            et_show_banner_thing.setTypeface(typeface);
                        } else {
                            Typeface typeface = Typeface.createFromFile(fontstyle);
                            et_show_banner_thing.setTypeface(typeface);
                        }

                    }
                    String s = CustomHtml.toHtml(et_show_banner_thing.getEditableText(), 0);
                    mModelEntityList.get(m_itemPosition).entity.setItemContent(s);

                }
            }
        }

    }

    /**
     * Only mReceiver is unregistered here; the static permission receiver registration is managed
     * through ccReg.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }


    /**
     * 接收扫描结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Ignores canceled or empty results. Request 10086 is the history screen: a deleteId of
        // "00000" means use the chosen favorite, and any other value is a comma list of removed
        // favorite IDs. Every request code other than 1 is treated as a scan result.
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null || resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 10086) {
            String deleteId = data.getStringExtra("deleteId");
            Clog.v("心仪回来：" + deleteId);
            if (TextUtils.isEmpty(deleteId)) {
                return;
            }

            if (deleteId.equals("00000")) {
                getFavoiterLiseData();
            } else {
                String[] deleteIds;
                deleteIds = deleteId.split(",");
                // Empty parts are skipped, so "12,,34" removes "12" and "34". The heart is redrawn
                // only when a removed ID belongs to the current label's orientation.
                for (String changedid : deleteIds) {
                    if (!changedid.isEmpty()) {
                        favoiterMouldListM.remove(changedid);

                        if (bannerAdapter != null) {
                            ModelEntity entity = bannerAdapter.getData().get(m_itemPosition).entity;
                            String favoriteId;
                            if (entity.isVertical()) { //判断是否竖版

                                favoriteId = bannerAdapter.getData().get(m_itemPosition).entity.getVertFavoriteId();
                                if (favoriteId != null && favoriteId.equals(changedid)) {
                                    drawLabelFavoritedStatus(favoiterMouldListM.contains(favoriteId));
                                }
                            } else {
                                favoriteId = bannerAdapter.getData().get(m_itemPosition).entity.getHorzFavoriteId();
                                if (favoriteId != null && favoriteId.equals(changedid)) {
                                    drawLabelFavoritedStatus(favoiterMouldListM.contains(favoriteId));
                                }
                            }

                        }

                    }
                }
            }
        } else if (requestCode != 1) {
            //处理扫描结果
            getOneDimensionalCodeData(IntentIntegrator.parseActivityResult(requestCode, resultCode, data).getContents());
        }

    }

    /**
     * Looks up the scanned barcode on the server from a background thread. A response code of
     * "10000" counts as success and fills the static scan fields, then message 7 builds a label
     * from them. Any other code only shows the server message, and network failures are silent.
     */
    private void getOneDimensionalCodeData(String scanResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                String str = IBJGlobal.UrlServer + "/model/style/scan2?barCode=" + scanResult;
                OkHttpUtil.post(str, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String str = response.body().string();

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(str);
                            String code = jsonObject.getString("code");
                            String meg = jsonObject.getString("message");
                            String models = jsonObject.getString("model");
                            if (code.equals("10000")) {
                                // 解析json数组的实现
                                JSONObject jsS = new JSONObject(models);
                                scanName = jsS.getString("styleName");
                                scanUrl = jsS.getString("url");
                                scanArea = jsS.getString("area");
                                scanSize = jsS.getString("size");

                                // 使用扫到的模版新建标签
                                handler.sendEmptyMessage(7);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), meg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), meg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, map);
            }
        }).start();
    }

    /**
     * Sends all label fields as a form to the works endpoint from a background thread. On success,
     * all local changes happen on the UI thread: the new ID is added to the list, written into the
     * saved and shown entity, the label is saved, and message 8 sets both icons.
     */
    public void upFavoriteLabel(String userID, String content, String bgUrl, String area, String size, String styleName, String align, String fontAddr, String fontSize,
                                final String img, boolean Bold, boolean Underlines, boolean isVersion) {
        final String isBold = String.valueOf(Bold);
        final String Underline = String.valueOf(Underlines);
        final String isVersion1 = String.valueOf(isVersion);


        Runnable downloadRunnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("userID", userID);
                map.put("content", content);
                map.put("bgUrl", bgUrl);
                map.put("area", area);
                map.put("size", size);
                map.put("styleName", styleName);
                map.put("align", align);
                map.put("fontAddr", fontAddr);
                map.put("fontSize", fontSize);
                map.put("img", img);
                map.put("bold", isBold);  //加粗
                map.put("underline", Underline);  //下划线
                map.put("vertical", isVersion1); //竖版


                OkHttpUtil.post(IBJGlobal.UrlServer + "/works/add?", new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String str = response.body().string();

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(str);
                            String code = jsonObject.getString("code");
                            String meg = jsonObject.getString("message");
                            if (code.equals("10000")) {
                                String favoriteId = jsonObject.getString("id");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        favoiterMouldListM.add(favoriteId);
                                        Clog.v("心仪成功：" + favoriteId);
                                        saveFavoriteLabel(favoriteId);
                                        modifyLocalModelData(new String[]{favoriteId}, false);
                                        KMToast.show(meg);
                                        dataSave();
                                        // 刷新心仪、保存状态
                                        handler.sendEmptyMessage(8);
                                    }
                                });
                            } else {
                                KMToast.show(meg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, map);
            }
        };
        new Thread(downloadRunnable).start();
    }


    /**
     * Writes the new favorite ID into the stored entity for the current orientation, together with
     * the current text and font fields, and commits. An entity not yet stored is added with a new
     * ID instead.
     */
    private void saveFavoriteLabel(String favoriteId) {
        MainModelEntity mainModelEntity = mModelEntityList.get(m_itemPosition);
        ModelEntity entity = mainModelEntity.entity;
        RichEditText et_show_banner_thing = (RichEditText) bannerAdapter.getViewByPosition(m_itemPosition, R.id.et_show_banner_thing);
        if (et_show_banner_thing != null) {
            String content = CustomHtml.toHtml(et_show_banner_thing.getEditableText(), 0);
            if (content != null) {
                entity.setItemContent(content);
            }
        }

        ModelEntity m_entity = m_savedList.findById(entity.getId());
        if (m_entity != null) {
            if (entity.isVertical()) {
                m_entity.setVertFavoriteId(favoriteId);
            } else {
                m_entity.setHorzFavoriteId(favoriteId);
            }
            m_entity.setItemFontSize(entity.getItemFontSize());
            m_entity.setItemContent(entity.getItemContent());
            m_entity.setItemFontStyle(entity.getItemFontStyle());
            m_entity.setItemGravity(entity.getItemGravity());
            m_savedList.commit();
        } else {
            entity.setId(CommonUtils.getInstance().getSpMainModelDataId(this));
            m_savedList.addEntity(mainModelEntity);
        }
    }

    /**
     * With isClear false, the ID goes into the current page entry's field for its orientation, and
     * the saved list is updated. With isClear true, the current page entry gets an empty ID,
     * without a saved-list update.
     */
    private void modifyLocalModelData(String[] favoriteIds, Boolean isClear) {
        String favoriteId;
        List<MainModelEntity> list;
        for (String id : favoriteIds) {
            if (isClear) {
                favoriteId = "";
            } else {
                favoriteId = id;
            }
            if (bannerAdapter != null) {
                list = bannerAdapter.getData();
                if (list.size() > 0) {
                    if (isClear) {
                        for (MainModelEntity mainModelEntity : list) {
                            mainModelEntity = mModelEntityList.get(m_itemPosition);
                            if (mainModelEntity.entity.isVertical()) {
                                mainModelEntity.entity.setVertFavoriteId(favoriteId);
                            } else {
                                mainModelEntity.entity.setHorzFavoriteId(favoriteId);
                            }
                        }
                    } else {
                        MainModelEntity mainModelEntity = list.get(m_itemPosition);
                        if (mainModelEntity.entity.isVertical()) {
                            mainModelEntity.entity.setVertFavoriteId(favoriteId);
                        } else {
                            mainModelEntity.entity.setHorzFavoriteId(favoriteId);
                        }
                        m_savedList.updateEntity(mainModelEntity.entity);
                    }
                }
            }
        }
    }

    /**
     * Fetches all favorite IDs of the user from a background thread. The list is cleared before
     * parsing, so a non-success code or broken JSON leaves it empty. Each element of the "works"
     * array must hold an "id" string, and the page is redrawn afterwards.
     */
    private void loadAllFavoritedIds(final String userID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                String str = IBJGlobal.UrlServer + "/works/IDList?userID=" + userID;
                OkHttpUtil.post(str, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String str = response.body().string();

                        // the list is read on the main thread: it is refilled there
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject jsonObject = null;
                                try {
                                    favoiterMouldListM.clear();
                                    jsonObject = new JSONObject(str);
                                    String code = jsonObject.getString("code");
                                    if (code.equals("10000")) {
                                        String works = jsonObject.getString("works");
                                        JSONArray jsonArray = new JSONArray(works);

                                        // 解析json数组的实现
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsS = jsonArray.getJSONObject(i);
                                            String id = jsS.getString("id");
                                            favoiterMouldListM.add(id);
                                        }
                                    }
                                    // 重画当前标签
                                    handler.sendEmptyMessage(IBJGlobal.MSG_REFRESH_SHOW);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, map);
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 菜单为空：不显示选项菜单（否则onPrepareOptionsMenu取第2项越界，菜单键即崩溃）
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.getItem(1);
        item.setTitle("停止服务");
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the drawer menu and always closes the drawer at the end. Pages that need the network
     * check for a connection first, and history needs a login. Logout clears the favorite IDs,
     * resets the heart icon and wipes all login preferences.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.nav_gallery) {   //清除缓存
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setMessage("清除缓存后可能会影响一些功能不能正常使用  确定清除吗？");
            builder.setTitle("您正在进行清除缓存的操作");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Glide's disk cache must be cleared off the main thread, so both it and the
                    // app cache folder are cleared on a new thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Glide.get(MainActivity.this).clearDiskCache();
                            deleteFiles(getCacheDir());
                            KMToast.show("清除缓存成功！!");
                        }
                    }).start();

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else if (id == R.id.nav_slideshow) {//历史打印
            SharedPreferences shareds = getSharedPreferences("third_party_landing", MODE_PRIVATE);
            String userId = shareds.getString("userID", "");
            if (userId.isEmpty()) {
                KMToast.show("请登录！！");
            } else {
                Intent intent = new Intent(this, HistoryPrintingActivity.class);
                intent.putExtra("userID", userId);
                // The request code 10086 leads to the branch in onActivityResult that handles
                // removed or used favorites.
                startActivityForResult(intent, 10086);
            }

        } else if (id == R.id.nav_manage) {   //使用帮助

            if (PublicMethod.NetUtil.getNetWorkStart(this) == PublicMethod.NetUtil.NETWORK_NONE) {
                KMToast.show("暂无网络！！");
            } else {
                Intent intent = new Intent(this, KMBrowserActivity.class);
                intent.putExtra("url", IBJGlobal.UrlServer + "/html/UseHelp.html");
                intent.putExtra("name", "使用帮助");
                startActivity(intent);
            }


        } else if (id == R.id.nav_send) {  //设置
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_quit_landing) {  //退出登录
            favoiterMouldListM.clear();
            SharedPreferences shareds = getSharedPreferences("third_party_landing",
                    MODE_PRIVATE);
            SharedPreferences.Editor edit = shareds.edit();
            userId = shareds.getString("userID", "");
            if (userId.isEmpty()) {
                KMToast.show("请登录！！");
            } else {
                drawLabelFavoritedStatus(false);
                edit.clear();
                edit.commit();
                drawer.closeDrawer(Gravity.LEFT);

            }
        } else if (id == R.id.nav_app_version) {  //应用版本
            isNewVersion(PublicMethod.packageCode(this));

        } else if (id == R.id.nav_policy) {  //隐私政策

            if (PublicMethod.NetUtil.getNetWorkStart(this) == PublicMethod.NetUtil.NETWORK_NONE) {
                KMToast.show("暂无网络！！");
            } else {
                Intent intent = new Intent(this, KMBrowserActivity.class);
                intent.putExtra("url", IBJGlobal.UrlPrivacyPolicy);
                intent.putExtra("name", "隐私保护政策");
                startActivity(intent);
            }

        } else if (id == R.id.nav_userprotocal) { //用户协议

            if (PublicMethod.NetUtil.getNetWorkStart(this) == PublicMethod.NetUtil.NETWORK_NONE) {
                KMToast.show("暂无网络！！");
            } else {
                Intent intent = new Intent(this, KMBrowserActivity.class);
                intent.putExtra("url", IBJGlobal.UrlUserProcol);
                intent.putExtra("name", "用户协议");
                startActivity(intent);
            }
        }


        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Loads a JSON asset of three-level entries into the picker lists. options1Items gets the
     * parsed list itself, and the lower levels are rebuilt from it. A second-level entry with no
     * third level gets one empty string, so that all three lists keep the same shape; for example,
     * an entry with two children, the first without areas, gives [[""], [...]].
     */
    private void parseData(String name) {
        // 选项选择器
        options2Items.clear();
        options3Items.clear();

        /**
         * 注意 ：如果是添加JavaBean实体数据，则实体类需要实现 IPickerViewData 接口，
         * PickerView会通过getPickerViewText方法获取字符串显示出来。
         */
        String s = new GetJsonDataUtil().getJson(MainActivity.this, name);  //获取json数据
        List<ShengBean> jsonBeans = new Gson().fromJson(s, new TypeToken<List<ShengBean>>() {
        }.getType());/* 添加一级目录数据 */
        options1Items = jsonBeans;
        for (int i = 0; i < jsonBeans.size(); i++) {/* 遍历一级目录 */
            ArrayList<String> cityList = new ArrayList<>();/* 该省的城市列表（第二级） */
            ArrayList<ArrayList<String>> province_AreaList = new ArrayList<>();/* 该市的地区列表（第三级） */
            for (int c = 0; c < jsonBeans.get(i).city.size(); c++) {/* 遍历该省份的所有城市 */
                String CityName = jsonBeans.get(i).city.get(c).name;
                cityList.add(CityName);/* 添加城市 */
                ArrayList<String> city_AreaList = new ArrayList<>();/* 该城市的所有地区列表 */
                /* 如果无地区数据，建议添加空字符串，防止数据为null 导致三个选项长度不匹配造成崩溃 */
                if (jsonBeans.get(i).city.get(c).area == null
                        || jsonBeans.get(i).city.get(c).area.size() == 0) {
                    city_AreaList.add("");
                } else {
                    city_AreaList.addAll(jsonBeans.get(i).city.get(c).area);
                }
                province_AreaList.add(city_AreaList);/* 添加该省所有地区数据 */
            }
            /* 添加城市数据 */
            options2Items.add(cityList);
            /* 添加地区数据 */
            options3Items.add(province_AreaList);
        }


    }

    /**
     * 打印机数量 时间选择
     */
    private void showDataView(String showTitle, int index) {
        //返回的分别是三个级别的选中位置
        OptionsPickerView pvOptions = new OptionsPickerBuilder(MainActivity.this, new OnOptionsSelectListener() {
            // Mode 1 appends "first:second" to the editor; for example, names "A" and "B" give
            // "A:B". Mode 2 turns the two wheels into a copy count. Closing the picker redraws the
            // label without forcing the keyboard.
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                if (index == 1) {
                    //返回的分别是三个级别的选中位置
                    String tx = options1Items.get(options1).name
                            + ":" + options2Items.get(options1).get(options2);
                    if (m_recyclerView != null) {
                        if (m_recyclerView.getLayoutManager() != null) {
                            View view = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
                            if (view != null) {
                                m_richEditor = (RichEditText) view.findViewById(R.id.et_show_banner_thing);

                                /*********************** 插入时间 ***********************/
                                Editable edit = m_richEditor.getEditableText().append(tx);
                                m_richEditor.setText(edit);
                                drawLabelSavedStatus(false);
                                String content = CustomHtml.toHtml(m_richEditor.getEditableText(), 0);
                                if (content != null) {
                                    mModelEntityList.get(m_itemPosition).entity.setItemContent(content);
                                }
                            }
                        }
                    }
                } else if (index == 2) {
                    // The copy count is the first wheel times ten plus the second; for example,
                    // "1" and "5" give 15. A result of 0 or less becomes 1, and both names must be
                    // integer strings.
                    int province = Integer.parseInt(options1Items.get(options1).name) * 10;

                    int size = (province + Integer.parseInt(options2Items.get(options1).get(options2)));

                    if (size <= 0) {
                        size = 1;
                    }
                    tv_number.setText(String.valueOf(size));
                    tv_number.setTextColor(getColor(R.color.colorWhit));
                }
            }
        }).setTitleText(showTitle)
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK) //设置选中项的颜色
                .setContentTextSize(20)//item字体大小
                .setOutSideCancelable(false)//点击屏幕，点在控件外部范围时，是否取消显示
                .build();
        // Only two levels are set, so this picker never reads options3Items.
        pvOptions.setPicker(options1Items, options2Items);
        pvOptions.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(Object o) {
                drawCurrentLabel(1);
            }
        });
        pvOptions.show();
    }


    /**
     * 时间选择
     */
    private void showDataViews() {

        // A picker with its own layout and three modes, chosen by istimes_format. Mode "2" appends
        // year-month-day, mode "3" appends one preformatted string, and mode "1" only stores the
        // date. returnData hands the current wheel positions to this listener, so the listener
        // runs both for Finish and for the format tab.
        pvCustomOptions = new OptionsPickerBuilder(MainActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                if (istimes_format.equals("3")) {
                    tv_show_times = options1Items.get(options1).name;
                    Editable edit = m_richEditor.getEditableText().append(tv_show_times);
                    m_richEditor.setText(edit);
                } else if (istimes_format.equals("2")) {
                    tv_show_times_year = options1Items.get(options1).name;
                    tv_show_times_month = options2Items.get(options1).get(options2);
                    tv_show_times_day
                            = options3Items.get(options1).get(options2).get(options3);

                    // The three wheel values are joined with hyphens; for example, "A", "B" and
                    // "C" give "A-B-C".
                    tv_show_times
                            = tv_show_times_year + "-" + tv_show_times_month + "-" + tv_show_times_day;

                    Editable edit = m_richEditor.getEditableText().append(tv_show_times);
                    m_richEditor.setText(edit);

                } else if (istimes_format.equals("1")) {
                    tv_show_times_year = options1Items.get(options1).name;
                    tv_show_times_month = options2Items.get(options1).get(options2);
                    tv_show_times_day
                            = options3Items.get(options1).get(options2).get(options3);

                    tv_show_times
                            = tv_show_times_year + "-" + tv_show_times_month + "-" + tv_show_times_day;

                }
            }
        })

                .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {

                    @Override
                    public void customLayout(View v) {
                        TextView tv_finish = (TextView) v.findViewById(R.id.tv_finish);
                        TextView iv_cancel = (TextView) v.findViewById(R.id.iv_cancel);

                        TextView tv_show_times_format = (TextView) v.findViewById(R.id.tv_show_times_format);
                        TextView tv_show_times = (TextView) v.findViewById(R.id.tv_show_times);


                        tv_finish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Finish first delivers the selection, then redraws without
                                // forcing the keyboard and closes the picker. Cancel closes it and
                                // leaves edit mode.
                                pvCustomOptions.returnData();
                                drawCurrentLabel(1);
                                pvCustomOptions.dismiss();
                            }
                        });

                        iv_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pvCustomOptions.dismiss();
                                leaveEditor();
                            }
                        });

                        tv_show_times.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Switches back to the three-level date lists and mode "2", then
                                // gives the wheels the new data.
                                parseData("showtime.json");
                                istimes_format = "2";
                                tv_show_times_format.setTextColor(getResources().getColor(R.color.Grays));
                                tv_show_times.setTextColor(getResources().getColor(R.color.Black));
                                pvCustomOptions.setPicker(options1Items, options2Items, options3Items);

                            }
                        });

                        tv_show_times_format.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Mode "1" is set before returnData, so the listener only stores
                                // the selected date fields. getTimesFormat then uses them to build
                                // ten format choices, which become a one-level list in mode "3".
                                istimes_format = "1";

                                pvCustomOptions.returnData();
                                tv_show_times_format.setTextColor(getResources().getColor(R.color.Black));
                                tv_show_times.setTextColor(getResources().getColor(R.color.Grays));

                                options1Items.clear();
                                options2Items.clear();
                                options3Items.clear();


                                Gson gson = new Gson();
                                Type type = new TypeToken<List<ShengBean>>() {
                                }.getType();
                                JSONArray cities = new JSONArray();
                                JSONObject city = new JSONObject();
                                JsonArrayDefine jsonArray = new JsonArrayDefine();

                                try {
                                    // Each choice is named by getTimesFormat with indexes 0 to 9
                                    // and carries the shared cities array, which grows by one
                                    // entry on each pass. Gson turns the result into ShengBean
                                    // entries for the picker. Any exception stops the loop, and
                                    // only the finished entries are kept.
                                    for (int i = 0; i < 10; i++) {

                                        city.put("name", "value1");

                                        cities.put(city);

                                        JSONObject formatItem = new JSONObject();
                                        formatItem.put("name", PublicMethod.getTimesFormat(tv_show_times_year, tv_show_times_month, tv_show_times_day, i)
                                        );
                                        formatItem.put("city", cities);

                                        jsonArray.add(formatItem);

                                    }
                                } catch (Exception e) {

                                }

                                List<ShengBean> shengBeans = gson.fromJson(jsonArray.toString(), type);
                                options1Items = shengBeans;
                                pvCustomOptions.setPicker(options1Items);
                                istimes_format = "3";

                            }
                        });
                    }
                })

                .isDialog(true)
                .setOutSideCancelable(false)
                .setCyclic(false, false, false)
                .build();
        // The first showing uses whatever lists the caller loaded with parseData, which is
        // showtime.json from the More dialog.
        pvCustomOptions.setPicker(options1Items, options2Items, options3Items);
        pvCustomOptions.show();
    }

    /**
     * Shows the formatting bar above the keyboard, or only moves it if it is already showing. The
     * window stays non-focusable and uses INPUT_METHOD_NEEDED, so the editor keeps keyboard input
     * while the bar sits above the keyboard. Its buttons are sent to onClick.
     */
    private void showKeyboardTopPopupWindow(int width, int height) {

        if (mSoftKeyboardTopPopupWindow != null && mSoftKeyboardTopPopupWindow.isShowing()) {
            updateKeyboardTopPopupWindow(width, height);
            return;
        }

        View contentView = getLayoutInflater().inflate(R.layout.soft_keyboard_top_tool_view, null);
        iv_font_size = (ImageView) contentView.findViewById(R.id.iv_font_size);
        iv_font_reduction = (ImageView) contentView.findViewById(R.id.iv_font_reduction);

        iv_fond_bold = (ImageView) contentView.findViewById(R.id.iv_fond_bold);
        iv_fond_underline = (ImageView) contentView.findViewById(R.id.iv_fond_underline);
        iv_fond_left = (ImageView) contentView.findViewById(R.id.iv_fond_left);
        iv_fond_right = (ImageView) contentView.findViewById(R.id.iv_fond_right);
        iv_fond_center = (ImageView) contentView.findViewById(R.id.iv_fond_center);
        //设置控件监听

        iv_font_size.setOnClickListener(this);
        iv_font_reduction.setOnClickListener(this);
        iv_fond_bold.setOnClickListener(this);
        iv_fond_underline.setOnClickListener(this);
        iv_fond_left.setOnClickListener(this);
        iv_fond_center.setOnClickListener(this);
        iv_fond_right.setOnClickListener(this);

        mSoftKeyboardTopPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        mSoftKeyboardTopPopupWindow.setTouchable(true);

        mSoftKeyboardTopPopupWindow.setOutsideTouchable(false);//不会触发其他View的点击事件
        mSoftKeyboardTopPopupWindow.setFocusable(false);
        mSoftKeyboardTopPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        mSoftKeyboardTopPopupWindow.showAtLocation(mContainer, Gravity.BOTTOM, width, height);
    }

    /**
     * 更新位置
     */
    private void updateKeyboardTopPopupWindow(int width, int height) {

        // Moves the open bar to new offsets and keeps its current size; it does nothing when the
        // bar is closed.
        if (mSoftKeyboardTopPopupWindow != null && mSoftKeyboardTopPopupWindow.isShowing()) {

            mSoftKeyboardTopPopupWindow.update(width, height, mSoftKeyboardTopPopupWindow.getWidth(), mSoftKeyboardTopPopupWindow.getHeight());
        }

    }

    /**
     * The reference is set to null after dismiss, so the next call to showKeyboardTopPopupWindow
     * inflates and wires a fresh bar.
     */
    private void closePopupWindow() {
        if (mSoftKeyboardTopPopupWindow != null && mSoftKeyboardTopPopupWindow.isShowing()) {
            mSoftKeyboardTopPopupWindow.dismiss();
            mSoftKeyboardTopPopupWindow = null;
        }
    }


    /**
     * Out of paper disables the print button until an IsOK status sets it again. Low voltage and
     * an open print head only show a toast.
     */
    public void onSetStatus(PrinterStatus status, String msg) {
        if (status == PrinterStatus.KMIP_NOPAPER) {//打印机缺纸
            KMToast.show("打印机缺纸！！");
            iv_printing_gif.setImageResource(R.drawable.printer);
            iv_printing.setOnClickListener(null);
        } else if (status == PrinterStatus.KMIP_VOLTOOLOW) {
            KMToast.show("打印机电压过低！！");
        } else if (status == PrinterStatus.KMIP_TPHOPENED) {
            KMToast.show("打印头未锁定！！");
        } else if (status == PrinterStatus.IsOK) {
            iv_printing.setOnClickListener(MainActivity.this);
        }
    }

    /**
     * Battery replies carry the level as a decimal string in msg, and msg must be an integer for
     * the parse.
     */
    public static void onSetRespond(PrinterRespond respond, String msg) {
        if (respond == PrinterRespond.BATTERY) {
            getDeviceElectricQuantity(Integer.parseInt(msg));
        }
    }

    /**
     * Printer library broadcasts carry an enum ordinal in "value", which is checked against the
     * enum size before use, so an unknown value is ignored. The Bluetooth branches toast adapter
     * state changes and report bonding results to the printer's wait.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brabevia.printaction.connection".equals(action)) {
                PrinterDevice printerDevice = intent.getParcelableExtra("dev");
                int status = intent.getIntExtra("value", 0);
                if (status < 0 || status >= PrinterConnStatus.values().length) {
                    return;
                }
                onSetConnStatus(printerDevice, PrinterConnStatus.values()[status]);
            } else if ("com.brabevia.printaction.status".equals(action)) {
                PrinterDevice printerDevice = intent.getParcelableExtra("dev");
                int status = intent.getIntExtra("value", 0);
                String msg = intent.getStringExtra("obj");
                if (status < 0 || status >= PrinterStatus.values().length) {
                    return;
                }
                onSetStatus(PrinterStatus.values()[status], msg);
            } else if ("com.brabevia.printaction.respond".equals(action)) {
                PrinterDevice printerDevice = intent.getParcelableExtra("dev");
                int status = intent.getIntExtra("value", 0);
                String msg = intent.getStringExtra("obj");
                if (status < 0 || status >= PrinterRespond.values().length) {
                    return;
                }
                onSetRespond(PrinterRespond.values()[status], msg);
            } else if ("com.brabevia.printaction.progresss".equals(action)) {
                int status = intent.getIntExtra("value", 0);
                String msg = intent.getStringExtra("obj");
                if (status < 0 || status >= PrintProgress.values().length) {
                    return;
                }
                onSetProgress(PrintProgress.values()[status], msg);
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) { // 当蓝牙开/ 关
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        KMToast.show("--蓝牙已经关闭");
                        DialogWaiting.Hide();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        KMToast.show("--蓝牙正在关闭中");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        KMToast.show("--蓝牙已经打开");
                        DialogWaiting.Hide();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        KMToast.show("--蓝牙正在打开中");
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (state) {
                    case BluetoothDevice.BOND_BONDING:
                        Clog.v("BluetoothDevice.BOND_BONDING " + device.toString());
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Clog.v("BluetoothDevice.BOND_BONDED " + device.toString());

                        // Bonding finishing or failing wakes the printer's wait, with true for a
                        // bond and false for none. This only happens when a printer object exists.
                        if (KMGlobal.getPrintProc().m_printer != null) {
                            KMGlobal.getPrintProc().m_printer.notifyWait(true);
                        }

                        break;
                    case BluetoothDevice.BOND_NONE:
                        Clog.v("BluetoothDevice.BOND_NONE " + device.toString());

                        if (KMGlobal.getPrintProc().m_printer != null) {
                            KMGlobal.getPrintProc().m_printer.notifyWait(false);
                        }
                        break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Clog.v("BluetoothDevice.ACTION_PAIRING_REQUEST " + device.toString());
            }

        }

    };


    /**
     * The shared printer facade, set in init; onSetConnStatus uses it to query the battery.
     */
    public static KMGlobal m_kmg;
    /**
     * True when the low-battery blink may be started. Level 2 clears it when blinking starts, so
     * repeated level-2 reports do not post more blink loops. Levels 1 and 3 to 6 set it again.
     */
    private static boolean isTwo = true;


    /**
     * 打印机电量显示
     */
    public static void getDeviceElectricQuantity(int electricQuantityIndex) {
        // Level 7 is shown like 6. Level 2 shows one red segment and starts the blink loop, levels
        // 3 to 6 show one to four segments and stop blinking, and level 1 changes no icon; for
        // example, 5 shows three segments. Levels outside 1 to 7 are ignored.
        if (electricQuantityIndex == 7) {
            electricQuantityIndex = 6;
        }
        switch (electricQuantityIndex) {
            case 1:
                isTwo = true;
                break;
            case 2:
                if (isTwo) {
                    iv_all_electric_quantity_one.setVisibility(View.VISIBLE);
                    iv_all_electric_quantity_one.setImageResource(R.drawable.green_4_red);

                    iv_all_electric_quantity_two.setVisibility(View.GONE);
                    iv_all_electric_quantity_three.setVisibility(View.GONE);
                    iv_all_electric_quantity_four.setVisibility(View.GONE);

                    // 低电量时红色闪烁
                    runHandler.postDelayed(runnable_red, 500);
                    isTwo = false;
                }

                break;
            case 3:
                isTwo = true;
                runHandler.removeCallbacks(runnable_red);


                iv_all_electric_quantity_one.setVisibility(View.VISIBLE);
                iv_all_electric_quantity_one.setImageResource(
                        R.drawable.green_4
                );

                iv_all_electric_quantity_two.setVisibility(View.GONE);
                iv_all_electric_quantity_three.setVisibility(View.GONE);
                iv_all_electric_quantity_four.setVisibility(View.GONE);

                break;
            case 4:
                isTwo = true;
                runHandler.removeCallbacks(runnable_red);

                iv_all_electric_quantity_one.setVisibility(View.VISIBLE);
                iv_all_electric_quantity_one.setImageResource(
                        R.drawable.green_4
                );

                iv_all_electric_quantity_two.setVisibility(View.VISIBLE);
                iv_all_electric_quantity_three.setVisibility(View.GONE);
                iv_all_electric_quantity_four.setVisibility(View.GONE);

                break;
            case 5:

                isTwo = true;
                runHandler.removeCallbacks(runnable_red);

                iv_all_electric_quantity_one.setVisibility(View.VISIBLE);
                iv_all_electric_quantity_one.setImageResource(
                        R.drawable.green_4
                );

                iv_all_electric_quantity_two.setVisibility(View.VISIBLE);

                iv_all_electric_quantity_three.setVisibility(View.VISIBLE);

                iv_all_electric_quantity_four.setVisibility(View.GONE);

                break;
            case 6:

                isTwo = true;
                runHandler.removeCallbacks(runnable_red);
                iv_all_electric_quantity_one.setVisibility(View.VISIBLE);
                iv_all_electric_quantity_one.setImageResource(
                        R.drawable.green_4
                );

                iv_all_electric_quantity_two.setVisibility(View.VISIBLE);

                iv_all_electric_quantity_three.setVisibility(View.VISIBLE);

                iv_all_electric_quantity_four.setVisibility(View.VISIBLE);

                break;

        }

    }

    /**
     * Acts only for an edited index in range whose entity is in edit mode, and never while the
     * emoticon dialog is open. A change against the copy kept in reserved marks the entity dirty.
     * An edited page that is no longer shown is rebound through the adapter; when it is the page
     * on screen, its text is stored and it is drawn again.
     */
    @Override
    protected void leaveEditor() {
        if (m_itemEdited >= 0 && m_itemEdited < mModelEntityList.size()) {
            MainModelEntity mainModelEntity = mModelEntityList.get(m_itemEdited);
            if (mainModelEntity.isOnEdit && !is_add_look) {
                mainModelEntity.isOnEdit = false;
                Clog.v("退出编辑:原编辑位置=" + m_itemEdited + "/现显示位置=" + m_itemPosition);

                if (!mainModelEntity.entity.Equals(mainModelEntity.reserved)) {
                    mainModelEntity.entity.setDirty();
                }

                if (m_itemEdited != m_itemPosition) {
                    bannerAdapter.notifyItemChanged(m_itemEdited);
                } else {
                    View viewItem = m_recyclerView.getLayoutManager().findViewByPosition(m_itemEdited);
                    if (viewItem != null) {
                        RichEditText et_show_banner_thing = (RichEditText) viewItem.findViewById(R.id.et_show_banner_thing);
                        richEditTextesIndex = et_show_banner_thing.getSelectionStart();
                        et_show_banner_thing.setMovementMethod(ScrollingMovementMethod.getInstance());
                        String content = CustomHtml.toHtml(et_show_banner_thing.getEditableText(), 0);
                        et_show_banner_thing.setVisibility(View.GONE);

                        if (content != null) {  //不能把内容赋为null
                            mainModelEntity.entity.setItemContent(content);
                        }
                        // An unsaved label loses both favorite IDs when editing ends, so the heart
                        // does not report a favorite for text that was never stored.
                        if (!m_savedList.inSaved(mainModelEntity)) {  // 如果停止编辑时，心若未存，则清除其ID
                            mainModelEntity.entity.setHorzFavoriteId(null);
                            mainModelEntity.entity.setVertFavoriteId(null);
                        }
                        Clog.v("离开编辑态时重绘标签1");
                        drawCurrentLabel(1);
                    } else {
                        Clog.v("离开编辑态时重绘标签");
                    }
                }
                m_itemEdited = -1;
            } else {
                Clog.v("本来就不在编辑窗，或者表情界面打开");
            }
        }
    }

    /**
     * Marks the page on screen as edited and switches it to the editor view. Unlike
     * enterRichEditorEditMode, it neither snapshots reserved nor focuses the editor.
     */
    @Override
    protected void enterEditor() {
        m_itemEdited = m_itemPosition;
        MainModelEntity mainModelEntity = mModelEntityList.get(m_itemEdited);
        View viewItem = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
        if (viewItem != null) {
            m_richEditor = (RichEditText) viewItem.findViewById(R.id.et_show_banner_thing);
        }
        if (!mainModelEntity.isOnEdit) {
            mainModelEntity.isOnEdit = true;

            Clog.v("进入符号编辑:" + m_itemPosition + "/" + mModelEntityList.size());
            // 改变状态
            ControlUtils.changeLabelView(false, m_itemPosition, bannerAdapter);

        }

    }

    /**
     * Static so that code without this instance can start keyboard editing. It focuses the editor,
     * optionally clears it and sets size 24, puts the cursor at the end, and keeps a clone of the
     * entity in reserved for leaveEditor's change check. It then toggles the keyboard.
     */
    public static void enterRichEditorEditMode(Context context, boolean set) {
        m_itemEdited = m_itemPosition;
        Clog.v("进入键盘编辑:" + m_itemPosition + "/" + mModelEntityList.size());

        View viewItem = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
        if (viewItem != null) {
            m_richEditor = (RichEditText) viewItem.findViewById(R.id.et_show_banner_thing);

            m_richEditor.setFocusable(true);
            m_richEditor.setFocusableInTouchMode(true);
            m_richEditor.requestFocus();

            if (set) {
                m_richEditor.setText("");
                m_richEditor.setTextSize(24f);
            }

            m_richEditor.setSelection(m_richEditor.getText().length());
            m_richEditor.setCursorVisible(true);

        }

        MainModelEntity mainModelEntity = mModelEntityList.get(m_itemPosition);
        mainModelEntity.isOnEdit = true;
        mainModelEntity.reserved = mainModelEntity.entity.clone();

        InputMethodManager imm = (InputMethodManager)(context.getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }


    /**
     * Finds out whether the keyboard is open from the visible window frame and drives the
     * formatting bar, horizontal swiping and leaving edit mode.
     */
    private class KeyboardOnGlobalChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private int getScreenHeight() {
            return ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        }

        private int getScreenWidth() {
            return ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        }

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            //获取当前界面可视部分
            MainActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            //获取屏幕的高度
            int screenHeight = getScreenHeight();
            //此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
            int heightDifference = screenHeight - r.bottom;

            int d = Math.abs(heightDifference);
            int h_ = screenHeight / 5;

            if (d > h_) {
                // 打开键盘
                if (!mIsSoftKeyBoardShowing) {
                    mIsSoftKeyBoardShowing = true;
                    Clog.v("键盘打开:" + h_ + "," + heightDifference);
                }

                //定位顶端考虑高度
                showKeyboardTopPopupWindow(getScreenWidth() / 2, heightDifference);

                // Swiping is switched off while typing, so a horizontal drag cannot change pages
                // under the keyboard.
                ScrollLinearLayoutManager.setHorizScrollEnable(false);
            } else {
                // Acts only on the open-to-closed change. It closes the bar, ends editing, resets
                // buton_look and allows swiping again.
                if (mIsSoftKeyBoardShowing) {
                    Clog.v("键盘关闭:" + h_ + "," + heightDifference);
                    closePopupWindow();
                    leaveEditor();
                    buton_look = 0;
                    ScrollLinearLayoutManager.setHorizScrollEnable(true);
                    mIsSoftKeyBoardShowing = false;
                }

            }
        }
    }

    public static BluetoothAdapter bluetoothAdapters = BluetoothAdapter.getDefaultAdapter();
    public static int buton_look = 0;
    static int vvv = 0;

    /**
     * True after MSG_SHOW_PRINTVIEW has shown a print preview, and reset whenever a normal
     * rendering is shown. The preview button uses it to decide between showing and cancelling the
     * preview.
     */
    private boolean m_isPreview;

    // 处理红色闪烁图标
    public static Runnable runnable_red = new Runnable() {
        // Shows the red segment, hides it after 1 s, and runs again every 2 s until
        // removeCallbacks(runnable_red) stops it at battery levels 3 to 6 or on disconnect.
        @Override
        public void run() {
            iv_all_electric_quantity_one.setVisibility(View.VISIBLE);

            runHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            iv_all_electric_quantity_one.setVisibility(View.GONE);
                        }
                    }, 1000

            );

            runHandler.postDelayed(this, 2000);
        }
    };
    /**
     * The static handler that runs the battery blink loop; it is separate from the activity
     * handler.
     */
    public static Handler runHandler = new Handler();


    /**
     * Handles all messages for this screen on the thread that created it. Background threads and
     * BuildLabelBmp post here so that list, adapter and view changes happen in one place.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Clog.v("消息：" + msg.what);

            switch (msg.what) {
                case IBJGlobal.MSG_DELETE_LABEL:  //删除标签

                    // The fixed first page is never deleted. An index past the end is pulled back
                    // first, a label with an ID is also removed from storage, and the page before
                    // it becomes current; for example, deleting index 3 of 5 leaves 4 labels with
                    // index 2 shown.
                    if (m_itemPosition <= 0) {
                        Toast.makeText(getApplicationContext(), "当前标签不可删除！！", Toast.LENGTH_SHORT).show();
                    } else {

                        if (m_itemPosition >= mModelEntityList.size()) {
                            m_itemPosition = m_itemPosition - 1;
                        }
                        Clog.v("删除了一个标签：" + m_itemPosition);
                        long m_id = mModelEntityList.get(m_itemPosition).entity.getId();
                        if (m_id > 0) {
                            m_savedList.deleteById(m_id);
                        }
                        mModelEntityList.remove(m_itemPosition);
                        bannerAdapter.notifyItemRemoved(m_itemPosition);
                        bannerAdapter.notifyItemRangeChanged(m_itemPosition, -1);
                        m_itemPosition = m_itemPosition - 1;
                        layoutManager.scrollToPosition(m_itemPosition);
                        Clog.v("删除了一个标签：" + m_itemPosition);

                        Clog.v("移动到：" + m_itemPosition);

                        handler.sendEmptyMessage(IBJGlobal.MSG_REFRESH_SHOW);

                    }
                    break;

                case IBJGlobal.MSG_SCROLLLAST_TOEDIT:  //新建成功
                    KMToast.show("新建成功！！");

                    // A new label is always the last entry, so the list scrolls there and then
                    // enters edit mode through a second message, after the scroll has been queued.
                    int pos = mModelEntityList.size() - 1;
                    Clog.v("新建成功，滑动到最后一张:" + pos + "," + mModelEntityList.get(pos).entity.getItemContent());

                    layoutManager.scrollToPosition(pos);
                    handler.sendEmptyMessage(IBJGlobal.MSG_ENTER_EDITMODE);
                    break;
                case IBJGlobal.MSG_REFRESH_SHOW:  //重画当前标签
                    getRecyclerViewCurPosition(layoutManager);
                    drawCurrentLabel(0);
                    break;
                case 2:  //已保存
                    drawLabelSavedStatus(true);
                    break;
                case 9:
                    bannerAdapter.setNewData(mModelEntityList);
                    drawLabelFavoritedStatus(false);

                    break;
                case 8:  //心仪成功
                    drawLabelFavoritedStatus(true);
                    drawLabelSavedStatus(true);

                    break;
                case 7:  //使用模版
                    loadUserId();
                    // The scanned area must hold four parts, "left,top,right,bottom". The same
                    // limits as doNewLabel apply: 10 labels when logged out, 15 when logged in.
                    List<String> list = Arrays.asList(scanArea.split(","));
                    String left = list.get(0);
                    String top = list.get(1);
                    String right = list.get(2);
                    String bottom = list.get(3);


                    if (userId.isEmpty()) {
                        if (mModelEntityList.size() > 10) {
                            KMToast.show("已达上限！请登录后继续操作！！");
                        } else {
                            newLabelwithTemplate(scanSize, scanName, left, top, right, bottom, scanUrl, 10);
                        }
                    } else {
                        if (mModelEntityList.size() > 15) {
                            KMToast.show("已达上限！！");
                        } else {
                            newLabelwithTemplate(scanSize, scanName, left, top, right, bottom, scanUrl, 15);
                        }
                    }
                    break;

                case IBJGlobal.MSG_ENTER_EDITMODE:  //获取定位 列表position，进入编辑

                    // The position is recomputed first, because the scroll posted by
                    // MSG_SCROLLLAST_TOEDIT changes which page is fully visible.
                    getRecyclerViewCurPosition(layoutManager);
                    Clog.v("进入编辑(来自新建/心仪使用)：" + m_itemPosition);
                    if (m_recyclerView != null && m_recyclerView.getLayoutManager() != null) {
                        enterRichEditorEditMode(MainActivity.this, false);
                        drawCurrentLabel(0);
                        break;
                    }
                    Clog.v("m_recyclerView 空值");
                    return;
                case 10:  //暂时禁止横向滑动
                    // Blocks page swiping for 400 ms and then allows it again.
                    ScrollLinearLayoutManager.setHorizScrollEnable(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            ScrollLinearLayoutManager.setHorizScrollEnable(true);

                        }
                    }, 400);
                    break;
                case IBJGlobal.MSG_PRINT_LABEL: {  //按份数打印预览图
                    SharedPreferences sharedPreferences = getSharedPreferences("Bluetooth_parameters", MODE_PRIVATE);
                    String paperType = sharedPreferences.getString("paperType", "");
                    String parameterSpeedStr = sharedPreferences.getString("speed", "");
                    String parameterDensityStr = sharedPreferences.getString("concentration", "");
                    String[] sizeParameters = mModelEntityList.get(m_itemPosition).entity.getItemSize().split("x");
                    // Scales the preview to the label size in printer dots and turns it 90
                    // degrees; for example, "40x30" gives 40 by 30 times PRINT_DOTS_PER_MM. The
                    // same bitmap is added once for each copy, so 3 copies means three addBitmap
                    // calls.
                    finalBitMap = KMBitmap.toScale(curPreviewBmp, Integer.parseInt(sizeParameters[0]) * UnitConvert.PRINT_DOTS_PER_MM,
                            Integer.parseInt(sizeParameters[1]) * UnitConvert.PRINT_DOTS_PER_MM, curPreviewBmp.getConfig());
                    KMGlobal kmGlobal = KMGlobal.getInstance();
                    allBitmap = PublicMethod.rotate(finalBitMap, 90);
                    if (kmGlobal.needConnected()) {
                        if (allBitmap == null) return;
                        //1查连接
                        if (!KMGlobal.getInstance().needConnected()) return;
                        copies = Integer.parseInt(tv_number.getText().toString());

                        if (paperType != null && paperType.length() > 0) {
                            if (parameterDensityStr != null && parameterDensityStr.equals("1")) {
                                kmGlobal.printerSync.m_printer.setPrintDensity(1);
                            } else {
                                kmGlobal.printerSync.m_printer.setPrintDensity(Integer.parseInt(parameterDensityStr) - 1);
                            }
                            kmGlobal.printerSync.m_printer.setPrintSpeed(Integer.parseInt(parameterSpeedStr) - 1);
                            kmGlobal.printerSync.m_printer.setGapType(Integer.parseInt(paperType));
                        } else {
                            kmGlobal.printerSync.m_printer.setPrintDensity(6);
                            kmGlobal.printerSync.m_printer.setPrintSpeed(3);
                            kmGlobal.printerSync.m_printer.setGapType(2);
                        }

                        Bundle bundle = kmGlobal.getPrintParam(copies, 2, 0);
                        kmGlobal.preparePrint();
                        for (int i = 0; i < copies; i++) {
                            bundle.putInt("PAGE_IDX", i + 1);
                            kmGlobal.addBitmap(allBitmap);
                        }
                        kmGlobal.startPrint();
                    } else {
                        connectBluetooth();
                    }
                    break;
                }
                case IBJGlobal.MSG_PRINTQUICK_LABEL: {  //同步打印预览图
                    SharedPreferences sharedPreferences = getSharedPreferences("Bluetooth_parameters", MODE_PRIVATE);
                    String paperType = sharedPreferences.getString("paperType", "");
                    String parameterSpeedStr = sharedPreferences.getString("speed", "");
                    String parameterDensityStr = sharedPreferences.getString("concentration", "");
                    KMGlobal kmGlobal = KMGlobal.getInstance();
                    String[] sizeParameters = mModelEntityList.get(m_itemPosition).entity.getItemSize().split("x");
                    // Same scaling and printer settings as MSG_PRINT_LABEL, but one image is sent
                    // through printSynchronous with the quick-print option. This case makes no
                    // connection check of its own.
                    finalBitMap = KMBitmap.toScale(curPreviewBmp, Integer.parseInt(sizeParameters[0]) * UnitConvert.PRINT_DOTS_PER_MM,
                            Integer.parseInt(sizeParameters[1]) * UnitConvert.PRINT_DOTS_PER_MM, curPreviewBmp.getConfig());
                    allBitmap = PublicMethod.rotate(finalBitMap, 90);

                    if (paperType != null && paperType.length() > 0) {
                        if (parameterDensityStr != null && parameterDensityStr.equals("1")) {
                            kmGlobal.printerSync.m_printer.setPrintDensity(1);
                        } else {
                            kmGlobal.printerSync.m_printer.setPrintDensity(Integer.parseInt(parameterDensityStr) - 1);
                        }
                        kmGlobal.printerSync.m_printer.setPrintSpeed(Integer.parseInt(parameterSpeedStr) - 1);
                        kmGlobal.printerSync.m_printer.setGapType(Integer.parseInt(paperType));
                    } else {
                        kmGlobal.printerSync.m_printer.setPrintDensity(6);
                        kmGlobal.printerSync.m_printer.setPrintSpeed(3);
                        kmGlobal.printerSync.m_printer.setGapType(2);
                    }

                    Bundle bundle = kmGlobal.getPrintParam(1, 2, radioButtonId);
                    kmGlobal.printerSync.m_printer.printSynchronous(allBitmap, bundle);
                    break;
                }
                case IBJGlobal.MSG_SHOW_VERTICAL:  //获取竖版模版图
                    // A result made for another page, because the user swiped while it rendered,
                    // is dropped by comparing arg1 with the current index.
                    if (msg.arg1 != m_itemPosition) {
                        break;
                    }
                    shwoVBmp = (Bitmap) msg.obj;
                    m_isPreview = false;
                    View vertView = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
                    MainModelEntity vertItem = mModelEntityList.get(m_itemPosition);
                    if (vertView != null && !is_add_look) {
                        ImageView iv_preview_view = (ImageView) vertView.findViewById(R.id.iv_preview_view);
                        iv_preview_view.setImageBitmap(shwoVBmp);

                        // The rendered image is written to a file named after the entity ID, and
                        // its path is stored, so drawCurrentLabel can show it later without
                        // rendering again.
                        String fileName = LocalVerticalLabel.setLocalVertical(shwoVBmp, String.valueOf(vertItem.entity.getId()));

                        vertItem.entity.setVertBmp(fileName);
                        ControlUtils.changeLabelView(true, m_itemPosition, bannerAdapter);
                        if (saveIndex == 1) {
                            dataSave();
                            saveIndex = 0;

                        }

                    }
                    break;
                case IBJGlobal.MSG_SHOW_HORIZ:  //获取横版模版图
                    if (msg.arg1 != m_itemPosition) {
                        break;
                    }
                    shwoVBmp = (Bitmap) msg.obj;
                    m_isPreview = false;

                    View viewItem_heng = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
                    MainModelEntity horizItem = mModelEntityList.get(m_itemPosition);

                    if (viewItem_heng != null && !is_add_look) {
                        ImageView iv_preview_view = (ImageView) viewItem_heng.findViewById(R.id.iv_preview_view);
                        iv_preview_view.setImageBitmap(shwoVBmp);
                        String fileNameHoriz = LocalVerticalLabel.setLocalHoriz(shwoVBmp, String.valueOf(horizItem.entity.getId()));

                        horizItem.entity.setHorzBmp(fileNameHoriz);

                        ControlUtils.changeLabelView(true, m_itemPosition, bannerAdapter);
                        if (saveIndex == 1) {
                            dataSave();
                            saveIndex = 0;
                        }

                    }

                    break;
                case IBJGlobal.MSG_SHOW_PRINTVIEW:  //显示打印预览图
                    // A print preview is shown but not cached, so a later redraw brings back the
                    // normal image.
                    if (msg.arg1 != m_itemPosition) {
                        break;
                    }
                    shwoVBmp = (Bitmap) msg.obj;
                    m_isPreview = true;
                    View previewView = m_recyclerView.getLayoutManager().findViewByPosition(m_itemPosition);
                    MainModelEntity previewItem = mModelEntityList.get(m_itemPosition);
                    if (previewView != null && !is_add_look) {
                        ImageView iv_preview_view = (ImageView) previewView.findViewById(R.id.iv_preview_view);
                        iv_preview_view.setImageBitmap(shwoVBmp);

                        ControlUtils.changeLabelView(true, m_itemPosition, bannerAdapter);
                    }
                    break;

            }

        }
    };


    /**
     * 接收打印机连接事件
     * 更新图标显示当前连接的状态
     *
     * @param device
     * @param status
     */
    public void onSetConnStatus(PrinterDevice device, PrinterConnStatus status) {
        // A move to Connected sets the blue icon and queries the battery only on the first change
        // to state 1. Disconnected resets to state 0, hides the battery, stops the blink and
        // enables printing again. Fail and Connecting only set states 2 and 3.
        if (status == PrinterConnStatus.Connected) {


            iv_show_ble_white.setImageResource(R.drawable.bluetooth_button_blue_ck);


            if (m_kmg.getPrint().m_printer != null) {
                if (printerConnState != 1) { // 首次连接
                    m_kmg.getPrint().m_printer.QueryBattery(); // 发查询电量
                }
            }
            printerConnState = 1;

            Clog.v("联接成功，进入在线监视...");

        } else if (status == PrinterConnStatus.Disconnected) {
            printerConnState = 0;

            iv_show_ble_white.setImageResource(R.drawable.ble);
            // 隐藏图标
            iv_all_electric_quantity_one.setVisibility(View.GONE);
            iv_all_electric_quantity_two.setVisibility(View.GONE);
            iv_all_electric_quantity_three.setVisibility(View.GONE);
            iv_all_electric_quantity_four.setVisibility(View.GONE);

            iv_printing_gif.setImageResource(R.drawable.printer);
            iv_printing.setOnClickListener(MainActivity.this);
            runHandler.removeCallbacks(runnable_red);
        } else if (status == PrinterConnStatus.ConnectFail) {
            printerConnState = 2;
        } else if (status == PrinterConnStatus.Connecting) {
            printerConnState = 3;
        }

    }

    public void onSetProgress(PrintProgress status, Object obj) {
        // As in DialogPrintProgress, an event with no page number counts as page 1.
        if (obj == null) obj = 1;
        String text = String.valueOf(obj);
        int i = Integer.parseInt(text);
        // Each Success event shows the remaining copies. For example, with 3 copies, page 1 shows
        // 2 and page 2 shows 1, and page 3 resets the count to 1, enables the print button and
        // sets state 5. Other progress kinds are ignored.
        if (status == PrintProgress.Success) {
            tv_number.setText(String.valueOf(copies - i));
            if (i == copies) {
                iv_printing_gif.setImageResource(R.drawable.printer);
                tv_number.setText("1");
                iv_printing.setOnClickListener(MainActivity.this);
                printerConnState = 5;
            }
        }
    }

}

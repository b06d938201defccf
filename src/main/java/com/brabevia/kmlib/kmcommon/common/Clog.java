/*
 * Sends each message to logcat, to a per-day text file under external storage and to an optional
 * on-screen TextView. Static methods lazily create one instance, whose constructor registers a
 * receiver for two broadcast actions named after the app. logMsg stamps the text with the time,
 * appends it to the file, then broadcasts it within the package; the receiver adds it to the view,
 * or to the msgText buffer that Init copies into the first view it gets. Files are named by day of
 * month, a file left from an earlier month is deleted before reuse, and the view is trimmed past
 * keepLine lines and scrolled to the bottom.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class Clog {
    /**
     * Line limit for the view; once exceeded, AddMsgLine keeps roughly the newest half.
     */
    static final int keepLine = 1000;
    private static final String INTERNAL_ACTION_MSGHEAD = "action.message_ACTION.";
    private static final String INTERNAL_ACTION_HEARTHEAD = "action.heart_beat_ACTION.";
    private static final String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + "/log";
    public static String LOG_FILE = LOG_PATH + "/log00.txt";
    /**
     * Both are set in the constructor from the name current then; a later Init name change leaves
     * them and the receiver's filter unchanged.
     */
    private static String ACTION_MESSAGE;
    private static String ACTION_HEART_BEAT;
    static String msgText;
    /**
     * Day of month of the last write, shared by all names; -1 makes the next writeLog rebuild
     * LOG_FILE and create folders, which Init relies on after a name change.
     */
    private static int LastDay = -1;
    private static Clog minstance = null;
    /**
     * Registered without a Handler, so onReceive runs on the main thread, which allows touching
     * the TextView. Messages starting with "$" open a dialog instead of being appended; the
     * broadcast text has the time and a space before the message.
     */
    private static BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_MESSAGE)) {
                String msg = intent.getStringExtra("msg");
                // A missing extra becomes "X" so the index checks below never see null.
                if (msg == null)
                    msg = "X";
                // With the first space at index k, the dialog opens only when the first '$' is at
                // k+1; with no space at all, a '$' at index 0 also matches, since -1 + 1 is 0.
                if (msg.indexOf("$") == msg.indexOf(' ') + 1)
                    showDialog(minstance.m_context, "执行结果", msg);
                else {
                    AddMsgLine(msg);
                }
            } else if (action.equals(ACTION_HEART_BEAT)) {
                AddMsgLine("获得一个心跳");
            }
        }
    };
    private Context m_appcontext;
    private String m_logName;
    private Context m_context;
    private TextView m_msgView;
    private ScrollView m_scroll;

    /**
     * Registers on the application context so the receiver is not tied to an Activity; from API 33
     * it is registered not exported, so other apps' broadcasts are not delivered to it.
     */
    public Clog() {
        m_appcontext = null;
        m_logName = "log";
        m_context = null;
        m_msgView = null;
        m_scroll = null;
        m_logName = KMApplication.getAppName();
        IntentFilter intentFilter = new IntentFilter();
        ACTION_MESSAGE = INTERNAL_ACTION_MSGHEAD + m_logName;
        ACTION_HEART_BEAT = INTERNAL_ACTION_HEARTHEAD + m_logName;
        intentFilter.addAction(ACTION_MESSAGE);
        intentFilter.addAction(ACTION_HEART_BEAT);


        m_appcontext = KMApplication.getApplication().getApplicationContext();
        if (m_appcontext != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                m_appcontext.registerReceiver(mRefreshBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                m_appcontext.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
        }
    }


    /**
     * The tag is a format string: v("n=%d", 3) logs n=3, so any '%' in it must form a valid
     * specifier for String.format.
     */
    public static void v(String tag, Object... args) {
        v(String.format(tag, args));
    }


    /**
     * Synchronized on the class so minstance is created only once even when first calls arrive
     * together.
     */
    public static synchronized void v(String tag) {
        if (minstance == null)
            minstance = new Clog();

        Log.v(minstance.m_logName, tag);
        doLog(tag);
    }

    private static synchronized void doLog(String tag) {
        if (minstance == null)
            minstance = new Clog();

        minstance.logMsg(tag);
    }

    public static synchronized void e(String msg) {
        if (minstance == null)
            minstance = new Clog();


        e(minstance.m_logName, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        doLog(msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        doLog(msg);
    }

    /**
     * Prefixes the log name to the given tag, unlike the two-argument d, i, e and W, which pass
     * the tag through as given.
     */
    public static synchronized void V(String tag, String msg) {
        if (minstance == null)
            minstance = new Clog();

        Log.v(minstance.m_logName + tag, msg);
        doLog(msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        doLog(msg);
    }

    public static synchronized void w(String tag) {
        if (minstance == null)
            minstance = new Clog();

        Log.w(minstance.m_logName, tag);
        doLog(tag);
    }

    public static void W(String tag, String msg) {
        Log.w(tag, msg);
        doLog(msg);
    }

    public static synchronized void init(String logName, TextView tv) {
        if (minstance == null)
            minstance = new Clog();

        minstance.Init(logName, tv);
    }

    /**
     * An empty name falls back to the app name. A null view only updates the name; otherwise the
     * text shown so far, from the old view or msgText, moves to the new view, and only a direct
     * ScrollView parent becomes the scroll target.
     */
    public void Init(String logName, TextView tv) {
        if (TextUtils.isEmpty(logName))
            logName = KMApplication.getAppName();
        if (!m_logName.equals(logName)) {
            LastDay = -1;
            m_logName = logName;
        }


        if (tv == null)
            return;
        String s1;
        if (m_msgView != null)
            s1 = m_msgView.getText().toString();
        else
            s1 = msgText;

        m_msgView = tv;
        m_scroll = null;
        m_context = tv.getContext();
        ViewParent p = tv.getParent();
        if (p instanceof ScrollView)
            m_scroll = (ScrollView) p;
        else m_scroll = null;

        m_msgView.setText(s1);

    }

    // 结束使用
    public void end() {
        // Only unregisters the receiver; minstance stays, so later lines still reach the file but
        // no longer reach the view.
        if (m_appcontext != null)
            m_appcontext.unregisterReceiver(mRefreshBroadcastReceiver);

    }


    // 产生一个心跳
    public void logHeart() {
        if (m_appcontext != null) {
            Intent t_intent = new Intent(ACTION_HEART_BEAT);
            t_intent.setPackage(m_appcontext.getPackageName());
            m_appcontext.sendBroadcast(t_intent);
        }
    }

    private void logMsg(String tag) {
        String s1 = KMString.getShortTime() + " " + tag;
        // The file write runs on the caller's thread before the broadcast; the view gets the line
        // only when the receiver runs later.
        writeLog(s1);
        if (m_appcontext != null) {


            Intent t_intent = new Intent(ACTION_MESSAGE).putExtra("msg", s1);
            t_intent.setPackage(m_appcontext.getPackageName());
            m_appcontext.sendBroadcast(t_intent);
        }
    }

    private int getDay() {
        SimpleDateFormat format = new SimpleDateFormat("dd");
        return Integer.valueOf(format.format(new Date()));
    }

    private void writeLog(String tag) {
        int thisday = getDay();


        if (LastDay != thisday) {
            LastDay = thisday;
            // For the name app on the 5th this gives LOG_PATH/app/05.txt, so each name keeps at
            // most 31 files.
            LOG_FILE = LOG_PATH + "/" + m_logName + String.format("/%02d.txt", thisday);
            // 如果没存在 就新建一个
            File path = new File(LOG_PATH);
            if (!path.exists()) {
                path.mkdirs();
            }
            path = new File(LOG_PATH + "/" + m_logName);
            if (!path.exists()) {
                path.mkdirs();
            }
            // 上月同一天的旧日志文件删除
            File file = new File(LOG_FILE);
            // A file for this day last modified in another month, such as 05.txt from last month's
            // 5th, is deleted so it starts fresh; one already written this month is appended to.
            if (file.exists()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
                int thismon = Integer.valueOf(format.format(new Date()));
                int lastmon = Integer.valueOf(format.format(file.lastModified()));
                if (thismon != lastmon)
                    file.delete();
            }

        }

        File file = new File(LOG_FILE);

        if (!file.exists()) {// 如果文件不存在就创建
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }

        FileWriter filerWriter;
        BufferedWriter bufWriter = null;
        // Opens, appends one CRLF-ended line and closes on every call, so nothing stays buffered;
        // errors are swallowed so a failed write does not reach the caller.
        try {
            filerWriter = new FileWriter(LOG_FILE, true);
            tag = tag + "\r\n";// 日志内容
            bufWriter = new BufferedWriter(filerWriter);
            bufWriter.append(tag);

        } catch (Exception ex) {
        } finally {
            if (bufWriter != null) {
                try {
                    bufWriter.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    public static void showException(Context context, String msg) {
        showMessage(context, "意外", msg);
    }

    public static void showMessage(Context context, String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        dialog.setMessage(msg).create().show();

    }

    private static void AddMsgLine(String s1) {

        // Before any view is attached, lines collect in msgText, which is not trimmed.
        if (minstance.m_msgView == null) {

            msgText = (msgText == null ? "" : msgText) + s1 + "\n";
            return;
        }

        minstance.m_msgView.append(s1);
        minstance.m_msgView.append("\n");

        // Counted by '\n' like the loop below; wrapped display lines would make it clear everything.
        int cnt = minstance.m_msgView.getText().toString().split("\n").length;
        // Example: after the 1001st line, cnt is 1001 (split drops the trailing empty piece); the
        // loop starts at 501 and stops on the 501st newline, so the view keeps that newline and
        // the last 500 lines.
        if (cnt > Clog.keepLine) {
            CharSequence ss = minstance.m_msgView.getText();
            int lenght = ss.length();

            int index;

            // 超过保留行数时删去前面一半
            for (cnt -= (Clog.keepLine / 2), index = 0; index < lenght; index++) {
                if (ss.charAt(index) == '\n') {
                    if (--cnt <= 0)
                        break;
                }
            }

            minstance.m_msgView.setText(ss.subSequence(index, lenght));
        }
        if (minstance.m_scroll != null) {
            scroll2Bottom(minstance.m_scroll, minstance.m_msgView);
        }


    }

    //	滚动
    public static void scroll2Bottom(final ScrollView scroll, final View inner)
    {
        // 定义handler
        Handler handler = new Handler();
        // The handler uses the calling thread's Looper; posting runs the scroll in a later message
        // on that thread rather than during the append.
        handler.post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null)
                    return;

                // Scrolls so the bottoms align: content 2400 px tall in an 800 px ScrollView gives
                // 1600, and shorter content clamps to 0.
                int offset = inner.getMeasuredHeight() - scroll.getMeasuredHeight();
                if (offset < 0)
                    offset = 0;

                scroll.scrollTo(0, offset);
            }
        });

    }
    public static void showDialog(Context context,String title,String str)
    {
        // Unlike showMessage it adds an info icon; the null button listener still dismisses the
        // dialog on tap.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(title);
        builder.setMessage(str);
        builder.setPositiveButton("确定", null);
        builder.create().show();

    }


}

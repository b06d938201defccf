/*
 * A FIFO queue of sentences waiting to be rendered, filled by putin and drained through get by the
 * CBitmapQueue worker; every access locks lockT.
 */
package com.elnofen.project.superlong;

import com.brabevia.kmlib.kmcommon.common.Clog;

import java.util.LinkedList;
import java.util.Queue;

public class CTextQueue {
    static Queue<CText> m_text = new LinkedList();
    static Object lockT = new Object();


    public static void putin(CText t)
    {
        // Copies the fields, so later changes to the caller's object do not affect the queued
        // entry.
        CText tt=new CText();
        tt.text=t.text;
        tt.start_time=t.start_time;
        tt.keeptime=t.keeptime;
        synchronized(lockT)
        {
            m_text.add(tt);
        }
    }


    public static void putin(String text,int start_time,int keeptime)
    {
        CText t=new CText();
        t.text=text;
        t.start_time=start_time;
        t.keeptime=keeptime;
        synchronized(lockT)
        {
            m_text.add(t);
            Clog.v("文本数="+m_text.size());
        }
    }
    public static CText get()
    {
        synchronized(lockT)
        {
            // Returns null when the queue is empty instead of waiting.
            if(m_text.size()>0)
            {
                return m_text.poll();
            }
        }
        return null;
    }
}

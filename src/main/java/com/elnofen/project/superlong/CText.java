/*
 * Holds one queued sentence with its start time and total display time.
 */
package com.elnofen.project.superlong;

//存储要打印的句子的设置信息，注意，这个结构要和CTextQueue里的成员保持一致
//但为了方便管理，建立一个专门存放句子的队列管理器，把所有句子都放进去
public class CText {
    String text;
    int  start_time;
    int  keeptime;
}

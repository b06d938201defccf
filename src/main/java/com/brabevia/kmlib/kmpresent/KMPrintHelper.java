/*
 * Turns label data from XML, JSON or the data model's defaults into LabelModel bitmaps, then
 * either prints them through KMPrintProcess or first shows an editable preview dialog. LabelPrint
 * runs both paths: prepareModels fills m_models, then printing starts at once, or PreView_init
 * builds the dialog and showPreView fills it, and then a nested Looper.loop blocks the caller
 * until previewHandler throws PreviewException. previewHandler is the hub: dialog buttons post
 * message codes to it, and progress and printer-status messages reach it directly or through
 * SendMsg. It updates the dialog in preview mode, or otherwise stores a result in
 * m_printProgress.printStatus and ends the loop. The handler, the dialog and the caller share
 * m_models, m_printProgress, bPreivew, inLoop, selectedRow and m_currpage.
 */
package com.brabevia.kmlib.kmpresent;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmlib.kmcommon.bluetooth.TaskDataT20;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmcommon.view.KMListView;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;
import com.brabevia.kmlib.kmprintsdk.entity.LabelTypeEntity;
import com.brabevia.kmlib.kmprintsdk.factory.ModelFactory;
import com.brabevia.kmlib.kmprintsdk.model.LabelModel;
import com.brabevia.kmlib.kmprintsdk.model.dataModel.BaseDataModel;
import com.brabevia.kmlib.kmprintsdk.utils.NoFindFileException;
import com.brabevia.kmlib.kmprintsdk.utils.NoFindPrintTypeException;
import com.brabevia.kmlib.kmprintsdk.utils.PreviewException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KMPrintHelper {
	public SupportedPrinters km_printers;
    public List<LabelTypeEntity> km_labelTypeList;
	/**
	 * Distinct condition names gathered from every label type by the constructor. Their order
	 * follows HashMap iteration, so it is not fixed.
	 */
	private List<String> km_printTypeIdentify = new ArrayList<String>();
	/**
	 * One LabelModel per data entity of the current job. Each call to prepareModels or printBitmap
	 * replaces it, and preview items point back into it by index.
	 */
	private List<LabelModel> m_models;
	/**
	 * True while the preview dialog drives the job. previewHandler checks it to choose between
	 * updating dialog widgets and ending the job with a result.
	 */
	private boolean bPreivew = true;
	/**
	 * Set just before the nested Looper.loop and cleared just before each PreviewException, so
	 * only one throw ends a given loop.
	 */
	private boolean inLoop = false;
	public Activity mActivity;
	/**
	 * The current print run. It holds the printStatus that LabelPrint returns; null before any run
	 * has started.
	 */
	public KMPrintProcess m_printProgress;
	/**
	 * Message of the exception that made prepareModels fail with NOFILE, NOPRINTTYPE or
	 * PRINTEXCEPTION.
	 */
	public String m_reason;
 
	/**
	 * The Activity is used for fonts, label types, printer settings and every dialog widget. Any
	 * exception during setup is shown as a toast, so fields after the failing step stay unset.
	 */
	public KMPrintHelper(Activity activity){
		mActivity = activity;
		try {
			km_printers = new SupportedPrinters(mActivity);
			KMPrintFonts.init(mActivity);
			km_labelTypeList = LabelTypeEntity.getPropListEntityForReader(mActivity);
			// The map serves as a set, so a condition name shared by several label types is added
			// only once.
			Map<String,Boolean> map = new HashMap<String,Boolean>();
			
			for (int i = 0; i < km_labelTypeList.size(); i++) {
	        	LabelTypeEntity labelType = km_labelTypeList.get(i);
	        	for(int j=0;j< labelType.condition.size();j++){
	        		map.put(labelType.condition.get(j).getName(),true);
	        	}
	        }
			for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
		           Map.Entry entry = (Map.Entry) it.next();
		           km_printTypeIdentify.add((String) entry.getKey());
			}
		} catch (Exception e) {
			KMToast.show("初始化PrintHelper错误："+e.getMessage());
		}
		
	}
 
	/**
	 * An empty string makes prepareModels take data from the data model's own source instead of
	 * parsing text.
	 */
	public KMResult LabelPrintWithoutPreView(){
		return LabelPrint("",false);
	}
	/**
	 * Removing "</Data><Data>" merges back-to-back documents into one. For example
	 * "<Data><Print>a</Print></Data><Data><Print>b</Print></Data>" becomes
	 * "<Data><Print>a</Print><Print>b</Print></Data>".
	 */
	public KMResult LabelPrintWithoutPreView(String strXML){
		return LabelPrint(strXML.replace("</Data><Data>", ""),false);
	}
	public KMResult LabelPrintWithPreView(){
		return LabelPrint("",true);
	}
	public KMResult LabelPrintWithPreView(String strXML){
		return LabelPrint(strXML.replace("</Data><Data>", ""),true);
	}
    /**
     * Prints each map in turn, each with its own preview. It stops at the first result other than
     * SUCCESS and returns that result; an empty list returns SUCCESS.
     */
    public KMResult PrintResources(String printType,List<HashMap<String,String>> listmap){
    	KMResult res=KMResult.SUCCESS;
    	for (HashMap<String,String> map : listmap) {
    		res=PrintResources(printType,map);
    		if (res!=KMResult.SUCCESS) break;
		}
    	return res;
    }
    /**
     * Builds a single-Print XML document. The QRCODE value goes into Code, and every other value
     * goes into its own Text element in HashMap iteration order, with the keys dropped. For
     * example {QRCODE:"A&B", name:"X"} gives <Code>A&amp;B</Code><Text>X</Text>. A missing QRCODE
     * leaves Code empty.
     */
    public KMResult PrintResources(String printType,HashMap<String,String>map){    
        String sCode="";
        Object value= map.get("QRCODE");
        if(value != null) sCode = value.toString();
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        builder.append("<Data><Print>");
        builder.append("<PrintType>");
        builder.append(printType);
        builder.append("</PrintType>");
        builder.append("<Code>");
        // htmlEncode escapes characters such as & and <, so values cannot break the XML structure.
        builder.append(TextUtils.htmlEncode(sCode));
        builder.append("</Code>");

        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
	           Map.Entry entry = (Map.Entry) it.next();
	           if (entry.getKey().toString().equals("QRCODE")){
	        	   continue;
	           }
	           value= entry.getValue();
	           sCode = value.toString();
	           builder.append("<Text>");
	           builder.append(TextUtils.htmlEncode(sCode));
	           builder.append("</Text>");
		}        
        builder.append("</Print></Data>");
        return LabelPrintWithPreView(builder.toString());
    }   
	/**
	 * Returns at once if the models cannot be prepared. Otherwise it does not return until
	 * previewHandler ends the nested message loop.
	 */
	private KMResult LabelPrint(String strXML,Boolean isPreview) {
		KMResult ret=prepareModels(strXML);
		if(ret != KMResult.SUCCESS) return ret;
		if (isPreview == false) {
			bPreivew = false;
			m_printProgress = new KMPrintProcess(KMPrintHelper.this, mActivity);
			m_printProgress.startPrintWithProgress(m_models,km_printers);
		} else {
			bPreivew = true;
			PreView_init(this);
			showPreView();
		}
		// The loop needs a Looper on this thread. One is created only when none exists, because
		// preparing twice is not allowed.
		if (Looper.myLooper() == null)  Looper.prepare();
		inLoop = true;
		// Blocks until the handler throws PreviewException to end printing or the preview
		try	{
			Looper.loop();
		}catch(PreviewException  e){
		}
		// No print run (for example the preview left with Return) reports PRINTCANCEL.
		ret=m_printProgress!=null?m_printProgress.printStatus:null;
		if(ret==null) ret=KMResult.PRINTCANCEL;
		return ret;
	}
	/**
	 * The input selects the parser: an empty string uses the model's default data, text starting
	 * with "<" is read as XML, and anything else is read as JSON.
	 */
	private KMResult prepareModels(String strXML)
	{
		List<DataEntity> datalist = null;
		BaseDataModel model =  ModelFactory.getModel(mActivity,BaseDataModel.class);
		if("".equals(strXML)){
			datalist = model.getData(mActivity);
		} else {
			if (strXML.startsWith("<")){
				datalist = model.getData(strXML);
			}else {
				datalist = model.parseJson(strXML);
			}
		}
		// A null or empty list means nothing to print, so no models are built.
		if(datalist == null || datalist.size() == 0) return KMResult.NODATA;
		m_models = new ArrayList<LabelModel>();
		for (int i = 0; i < datalist.size(); i++) {
			LabelModel labelModel = new LabelModel(this);
			labelModel.setPrintData(datalist.get(i));
			m_models.add(labelModel);
		}
		// Rendering happens here, before any preview or print, so missing label files or print
		// types fail early with a specific result.
		try {
			for (int i = 0; i < m_models.size(); i++) {
				LabelModel labelModel = m_models.get(i);
				labelModel.getLabels(mActivity);
				labelModel.getLabelBitmaps(true);
			}
		} catch (NoFindFileException e){
			m_reason=e.getMessage();
			return  KMResult.NOFILE;
		} catch (NoFindPrintTypeException e){
			m_reason=e.getMessage();
			return KMResult.NOPRINTTYPE;
		} catch (Exception e) {
			m_reason=e.getMessage();
			return KMResult.PRINTEXCEPTION;
		}
		return KMResult.SUCCESS;
	}
 
	/**
	 * Wraps the values in a Message. arg2 is left at its default of 0.
	 */
	public void SendMsg(int what,int arg1,String msg){
		Message handlerMsg = new Message();
		handlerMsg.what = what;
		handlerMsg.arg1 = arg1;
		handlerMsg.obj = msg;    
		SendMsg(handlerMsg);
	}
	/**
	 * Forwards to previewHandler when it exists. Otherwise only a what-2 progress message is acted
	 * on: it closes the print run once arg1 has reached arg2.
	 */
	public void SendMsg(Message msg){
		if(previewHandler != null){
			previewHandler.sendMessage(msg);
		}else{
			if(msg.what==2){
				if (msg.arg1>=msg.arg2) {
					m_printProgress.ClosePrint(true);
				};
			}
		}
	}
	
	
	/**
	 * Last page count reported by a what-2 message. Code 1 resets it to 0, and code 901 resumes
	 * from the page after it.
	 */
	private int m_currpage;
	private int m_totalpage;
	public int getPrintSuccessNum(){
		return m_currpage;
	}

	/**
	 * Uses a threshold of 192.
	 */
	public KMResult printBitmap(Bitmap bitmap,int count){
		return printBitmap(bitmap,count,192);
	}
	/**
	 * width and hight are in millimetres. The int cast binds before the multiplication, so 40.9 mm
	 * gives W = 40 * PRINT_DOTS_PER_MM. The source bitmap is stretched to fill W x H.
	 */
	public KMResult printBitmap(Bitmap bitmap,float width ,float hight,int count,int threshold){
		int W = (int)width*UnitConvert.PRINT_DOTS_PER_MM;
		int H = (int)hight*UnitConvert.PRINT_DOTS_PER_MM;
		Bitmap newbmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newbmp);
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect dst = new Rect(0, 0, W, H);
		cv.drawBitmap(bitmap, src, dst, new Paint());
		return printBitmap(newbmp, count,threshold);
	}
	/**
	 * threshold is stored in the global Utils.g_threshHold, so it stays set for later prints. Status
	 * is read straight after starting, without entering the message loop used by LabelPrint.
	 */
	public KMResult printBitmap(Bitmap bitmap,int count,int threshold){
		
		// Builds one model from the bitmap and the copy count. No data parsing and no preview are
		// involved.
		m_models = new ArrayList<LabelModel>();
		LabelModel labelModel = new LabelModel(this);
		
		labelModel.mkbmpLabels(bitmap, count);
		m_models.add(labelModel);
		Utils.g_threshHold=threshold;
		bPreivew=false;
		m_printProgress = new KMPrintProcess(KMPrintHelper.this, mActivity);
		m_printProgress.startPrintWithProgress(m_models,km_printers);	
		return m_printProgress.printStatus;
	}
	public void quit(){
	}
	/**
	 * Adapter position of the last tapped preview row. Every edit message acts on this row; it
	 * starts at 0.
	 */
	public int selectedRow = 0;
	/**
	 * Flattens every model's label bitmaps into one list. Each item keeps its model index and
	 * label index, so later edits can find the LabelModel. PreView_init must run first because
	 * this uses mpreviwDialog and mpreviewAdapter.
	 */
	public void showPreView(){
		List<KMPrintPreviewItem> previewList = new ArrayList<KMPrintPreviewItem>();
		for (int i = 0; i < m_models.size(); i++) {
			LabelModel labelModel = m_models.get(i);
			List<Bitmap> bitmaps = labelModel.getLabelBitmaps(false);
			for(int j=0;j<bitmaps.size();j++){
				KMPrintPreviewItem item =new KMPrintPreviewItem(bitmaps.get(j),i,j);
				item.misc=labelModel.getCurrTextInfo(j);
				previewList.add(item);
			}
		}
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams params = mpreviwDialog.getWindow().getAttributes();
		// The dialog is sized to 60% of the display height and the full width. For example, a
		// 1280-pixel-high display gives 768.
		params.height = (int) (display.getHeight() * 0.6);
		params.width = display.getWidth();  
		mpreviwDialog.getWindow().setAttributes(params);
		mpreviwDialog.show();
		mpreviewAdapter.setList(previewList);
	}
	
	
	private AlertDialog mpreviwDialog;
	public PreViewAdapter mpreviewAdapter;
	
	
	public Boolean bPreViewResult = true;
	
	//=================================================================================
	//PreView界面
	TextView txtCopy;
	TextView printMsg;
	TextView progressMsg;
	LinearLayout layProgress;
	LinearLayout layoutButton;
	Button bContinue;
	/**
	 * Built with the Looper of the thread that constructs KMPrintHelper. LabelPrint's nested
	 * Looper.loop also dispatches these messages, and an exception thrown here leaves that loop.
	 */
	public Handler previewHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what){
			case 1://打印
			{
				// Copy count comes from the txtCopy field. A negative number falls back to 1,
				// while 0 is passed on as is.
				int printCount = 1;
				String strCount = txtCopy.getText().toString();
				printCount = Integer.parseInt(strCount);
				if (printCount < 0) printCount = 1;
				m_currpage=0;
				// Swaps the edit buttons for the progress row so the preview cannot be edited
				// during printing.
				layoutButton.setVisibility(View.GONE);
				layProgress.setVisibility(View.VISIBLE);
				layProgress.setEnabled(false);
			    m_printProgress = new KMPrintProcess(KMPrintHelper.this, mActivity);
			    m_printProgress.startPrintWithProgress(m_models,km_printers,printCount);
			}
			return true;
			case 101://字体增大
				 ChangeTextFontSize(selectedRow,1);
			return true;
			case 102://字体变小
				ChangeTextFontSize(selectedRow,-1);
			return true;
			case 103://切换文本信息
				ChangeCurrentText(selectedRow);
			return true;
			case 104://旋转
				RotateView(selectedRow);
			return true;
			// Replaces the selected row's image with a rendering made through TaskDataT20 from the
			// print bitmap. Its size is passed in millimetres using integer division by
			// PRINT_DOTS_PER_MM. A red line marks the left edge and a blue line the right edge.
			case 201://实效
			{
				KMPrintPreviewItem item=mpreviewAdapter.getItem(selectedRow);
				LabelModel labelModel = m_models.get(item.modelid);
				Bitmap b = labelModel.rejustBitmap(labelModel.getLabelPrintBitmaps(false).get(item.labelid), "T20");
				Bitmap pp = TaskDataT20.printT20LabelTest(b,b.getWidth()/UnitConvert.PRINT_DOTS_PER_MM,b.getHeight()/UnitConvert.PRINT_DOTS_PER_MM, 1,1);
				
				Canvas cv = new Canvas(pp);
				
				Paint pa=new Paint();
				
				pa.setColor(Color.RED); 
				cv.drawLine(0, 0, 0, pp.getHeight(), pa); 
				pa.setColor(Color.BLUE); 
				cv.drawLine(pp.getWidth()-1, 0, pp.getWidth()-1, pp.getHeight(), pa); 
				ShowEffectBitmap(selectedRow,pp);
			}
			break;
			// Puts back the normal label bitmap, undoing the image shown by code 201. The model is
			// unchanged by either code.
			case 202://效果预览
			{
				KMPrintPreviewItem item=mpreviewAdapter.getItem(selectedRow);
				LabelModel labelModel = m_models.get(item.modelid);
				Bitmap b = labelModel.getLabelBitmaps(false).get(item.labelid);
				ShowEffectBitmap(selectedRow,b);
			}
			break;
			case 5://提示其它错误
				{
				// arg1 is an ordinal into KMResult. Outside preview mode the error ends the job,
				// and the toast runs only when no nested loop was active.
				KMResult errdef=KMResult.values()[msg.arg1];
				if (bPreivew) progressMsg.setText(errdef.toString());
				else {
					m_printProgress.printStatus=errdef;
					m_printProgress.ClosePrint(true);
					if (inLoop){
						inLoop=false;
						throw new PreviewException();
					}
					Toast.makeText(mActivity, errdef.toString(), Toast.LENGTH_LONG).show();
				}
				}
			break;	
			// Continues from the page after the last one reported by a what-2 message.
			case 901://继续打印
				m_printProgress.resumePrint(m_currpage+1);
				break;
			// Closes the run and brings back the edit buttons, so the user can print again or
			// leave.
			case 902://结束打印
				m_printProgress.ClosePrint(true);
				layoutButton.setVisibility(View.VISIBLE);
				layProgress.setVisibility(View.GONE);
				break;
			// Acts only in preview mode. Dismissing the dialog and throwing PreviewException lets
			// LabelPrint return.
			case 0://退出打印
							if (bPreivew) {mpreviwDialog.dismiss();
							if (inLoop){
								inLoop=false;
								throw new PreviewException();
							}
							}
						break;
			// arg1 is the page count printed so far and arg2 the total. When they meet, for
			// example 3/3, the run is closed and the edit buttons come back. The loop keeps
			// running until the user leaves.
			case 2:
				m_currpage=msg.arg1;
				m_totalpage=msg.arg2;
				if (bPreivew) printMsg.setText("已打印"+m_currpage+"/"+m_totalpage+"页");
				if (m_currpage>=m_totalpage){
					if (bPreivew) {
					layProgress.setVisibility(View.GONE);
					layoutButton.setVisibility(View.VISIBLE);
					}
					m_printProgress.ClosePrint(true);
				};
			break;
			// obj carries a progress text, shown only in preview mode.
			case 3:
				if (bPreivew) progressMsg.setText(msg.obj.toString());
			break;
			// arg1 is an ordinal into PrinterStatus. No paper maps to NOPAPER, an open head to
			// HEADOPENED, and any other status to OTHERERR. Outside preview mode the run is then
			// closed and the loop ended.
			case 4://处理打印机错误
				PrinterStatus printerStatus = PrinterStatus.values()[msg.arg1];
				if (bPreivew){
					progressMsg.setText(printerStatus.toString());
				}else{
					switch (printerStatus){
	                case KMIP_NOPAPER:
		                 m_printProgress.printStatus=KMResult.NOPAPER;
		                 break;
	                case KMIP_TPHOPENED:
		                 m_printProgress.printStatus=KMResult.HEADOPENED;
		                 break;
		            default:
			                 m_printProgress.printStatus=KMResult.OTHERERR;
			                 break;
		            }
					m_printProgress.ClosePrint(true);
					if (inLoop){
						inLoop=false;
						throw new PreviewException();
					}
					Toast.makeText(mActivity, printerStatus.toString(), Toast.LENGTH_LONG).show();
				}
				break;
            // Maps the status as code 4 does but keeps the run open. In preview mode the continue
            // button is enabled only for IsOK; otherwise a toast appears for any status other than
            // IsOK.
            case 99://更新打印机错误
            	PrinterStatus printstatus = PrinterStatus.values()[msg.arg1];
            	switch (printstatus){
                case KMIP_NOPAPER:
	                 m_printProgress.printStatus=KMResult.NOPAPER;
	                 break;
                case KMIP_TPHOPENED:
	                 m_printProgress.printStatus=KMResult.HEADOPENED;
	                 break;
	            default:
		                 m_printProgress.printStatus=KMResult.OTHERERR;
		                 break;
	            }
            	if (bPreivew){
            		layProgress.setEnabled(true);
            		if (printstatus==PrinterStatus.IsOK){
            		    bContinue.setEnabled(true);
            			progressMsg.setText("打印机就绪");
            		} else {
            			bContinue.setEnabled(false);
            			progressMsg.setText("打印暂停->"+printstatus.toString());
            		}
            	}else {
            		if (printstatus!=PrinterStatus.IsOK)
            		    Toast.makeText(mActivity, printstatus.toString(), Toast.LENGTH_LONG).show();
            	}
			  break;
			}
			return false;
		}
	});
	
	
	
	/**
	 * Builds the dialog in code, from top to bottom: a title row with copy count and effect
	 * toggle, a red divider, the label list, a hidden progress row and the edit button row. It
	 * also wires every button to a previewHandler message code.
	 */
	public void PreView_init(KMPrintHelper ph) {
		LinearLayout rootLayout = new LinearLayout(ph.mActivity);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		// Fixed 50 dp width with no weight, 60 dp with weight 1, and 0 dp with weight 1. The last
		// lets progressMsg take the space left over.
		LinearLayout.LayoutParams layout50dp = new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 50), LinearLayout.LayoutParams.MATCH_PARENT,0);
		LinearLayout.LayoutParams layout60dp = new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 60), LinearLayout.LayoutParams.MATCH_PARENT,1);
		LinearLayout.LayoutParams layoutNdp = new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 0), LinearLayout.LayoutParams.MATCH_PARENT,1);
		
		LinearLayout titleLayout = new LinearLayout(ph.mActivity);
		titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitConvert.dip2px(ph.mActivity, 50)));
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setBackgroundColor(0xFF25252C);

		TextView cpTitle = new TextView(ph.mActivity);
        cpTitle.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 60), LinearLayout.LayoutParams.WRAP_CONTENT));
        cpTitle.setGravity( Gravity.LEFT| Gravity.CENTER_VERTICAL);
        cpTitle.setTextSize(12);
        cpTitle.setText("总数：");
        cpTitle.setBackgroundColor(0x0025252C);
		
        TextView title = new TextView(ph.mActivity);
		title.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 0), LinearLayout.LayoutParams.WRAP_CONTENT,1));
		title.setGravity( Gravity.CENTER);
		title.setTextSize(20);
		title.setTextColor(0xFFFFE153);
		title.setText("标签预览");
		
		Button subButton = new Button(ph.mActivity);
		subButton.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 30), UnitConvert.dip2px(ph.mActivity, 40)));
		subButton.setGravity( Gravity.RIGHT| Gravity.CENTER_VERTICAL);
		subButton.setTextSize(10);
		subButton.setText("-");
		Button addButton = new Button(ph.mActivity);
		addButton.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 30), UnitConvert.dip2px(ph.mActivity, 40)));
		addButton.setGravity( Gravity.RIGHT| Gravity.CENTER_VERTICAL);
		addButton.setTextSize(10);
		addButton.setText("+");
		
		txtCopy= new TextView(ph.mActivity);
		txtCopy.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 20), LinearLayout.LayoutParams.WRAP_CONTENT));
		txtCopy.setGravity( Gravity.RIGHT| Gravity.CENTER_VERTICAL);
		txtCopy.setTextSize(12);
		txtCopy.setTextColor(0xFFFFE153);
		txtCopy.setText("1");
		// The minus button never lowers the copy count below 1, while the plus button has no upper
		// limit.
		subButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    int printCount = 1;
			    String strCount = txtCopy.getText().toString();
			    printCount = Integer.parseInt(strCount);
			    if (printCount > 1){
			    	printCount--; 
			   }
			    txtCopy.setText(String.valueOf(printCount));
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   int printCount = 1;
			   String strCount = txtCopy.getText().toString();
			   printCount = Integer.parseInt(strCount);
			   printCount++; 
			   txtCopy.setText(String.valueOf(printCount));
			}
		});
		
		
		
		Button effectButton = new Button(ph.mActivity);
		effectButton.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 60), UnitConvert.dip2px(ph.mActivity, 40)));
		cpTitle.setGravity( Gravity.CENTER);
		effectButton.setTextSize(12);
		effectButton.setText("实效");
		
		
		titleLayout.addView(subButton);
		titleLayout.addView(txtCopy);
		titleLayout.addView(addButton);
		titleLayout.addView(title);
		titleLayout.addView(effectButton);
		rootLayout.addView(titleLayout);
		
		View v = new View(ph.mActivity);
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitConvert.dip2px(ph.mActivity, 1)));
		v.setBackgroundColor(Color.parseColor("#FD0D0D"));
		rootLayout.addView(v);
		
		LinearLayout listLayout = new LinearLayout(ph.mActivity);
		// 1024 px height with weight 1 gives the list most of the dialog's height.
		listLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1024, 1));
		listLayout.setOrientation(LinearLayout.HORIZONTAL);
		listLayout.setBackgroundColor(0xFF55557C);
		rootLayout.addView(listLayout);
		
		KMListView lv = new KMListView(ph.mActivity);
		lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1));
		listLayout.addView(lv);
		
		
		layProgress= new LinearLayout(ph.mActivity);
		layProgress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitConvert.dip2px(ph.mActivity, 40)));
		layProgress.setOrientation(LinearLayout.HORIZONTAL);
	    
		printMsg= new TextView(ph.mActivity);
		printMsg.setTextSize(10);
		printMsg.setGravity( Gravity.CENTER_VERTICAL);
		
		progressMsg= new TextView(ph.mActivity);
		progressMsg.setLayoutParams(layoutNdp);
		progressMsg.setTextSize(10);
		progressMsg.setGravity( Gravity.CENTER_VERTICAL);
		
		bContinue= new Button(ph.mActivity);
		
		Button bStop= new Button(ph.mActivity);
		
		bContinue.setLayoutParams(layout50dp);
		bStop.setLayoutParams(layout50dp);
		
		bStop.setText("结束");
		bStop.setTextSize(12);
		bContinue.setText("继续");
		bContinue.setTextSize(12);
		
		layProgress.addView(bStop);
		layProgress.addView(progressMsg);
		layProgress.addView(printMsg);
		layProgress.addView(bContinue);
		
		bStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bPreViewResult=false;
				previewHandler.sendEmptyMessage(902);
			}
		});
		bContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bPreViewResult=false;
				previewHandler.sendEmptyMessage(901);
			}
		});
		rootLayout.addView(layProgress);
		// Stays hidden until code 1 starts a print.
		layProgress.setVisibility(View.GONE);
		
		
		layoutButton= new LinearLayout(ph.mActivity);
		layoutButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitConvert.dip2px(ph.mActivity, 40)));
		layoutButton.setOrientation(LinearLayout.HORIZONTAL);
		
		Button btnReturn= new Button(ph.mActivity);
		Button btnRotate= new Button(ph.mActivity);
		Button btnEnlarge= new Button(ph.mActivity);
		Button btnShrink= new Button(ph.mActivity);
		Button btnChooseText= new Button(ph.mActivity);
		Button btnPrint= new Button(ph.mActivity);
	    
		btnReturn.setLayoutParams(layout50dp);
		btnRotate.setLayoutParams(layout50dp);
		btnEnlarge.setLayoutParams(layout50dp);
		btnShrink.setLayoutParams(layout50dp);
		btnChooseText.setLayoutParams(layout50dp);
		btnPrint.setLayoutParams(layout60dp);
		
		btnReturn.setText("返回");
		btnReturn.setTextSize(12);
		
		btnRotate.setText("旋转");
		btnRotate.setTextSize(12);
		btnEnlarge.setText("增大");
		btnEnlarge.setTextSize(12);

		btnShrink.setText("缩小");
		btnShrink.setTextSize(12);

		btnChooseText.setText("选择");
		btnChooseText.setTextSize(12);

		btnPrint.setText("打印");
		btnPrint.setTextSize(12);
		
		layoutButton.addView(btnReturn);
		layoutButton.addView(btnRotate);
		layoutButton.addView(btnEnlarge);
		layoutButton.addView(btnShrink);
		layoutButton.addView(btnChooseText);
		layoutButton.addView(btnPrint);
		
		
		
		rootLayout.addView(layoutButton);
		
		// INVISIBLE rather than GONE keeps the row's spacing when manual text editing is off in
		// the printer settings.
		if (!ph.km_printers.isChkManual()){
			btnShrink.setVisibility(View.INVISIBLE);
			btnEnlarge.setVisibility(View.INVISIBLE);
			btnChooseText.setVisibility(View.INVISIBLE);
		}
		
		btnRotate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ph.previewHandler.sendEmptyMessage(104);
			}
		});
		
		btnEnlarge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ph.previewHandler.sendEmptyMessage(101);
			}
		});

		btnShrink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				previewHandler.sendEmptyMessage(102);
			}
		});
		
		btnChooseText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				previewHandler.sendEmptyMessage(103);
			}
		});
		// The button's own text decides the message. The starting text sends 201 and switches the
		// text, so the next press sends 202 and switches it back.
		effectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(v==null) return;
	    		Button obj=(Button)v;
	    		Boolean bText=obj.getText().equals("实效");
	    		previewHandler.sendEmptyMessage(bText?201:202);
	    		obj.setText(bText?"预览":"实效");
			}
		});
		btnPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bPreViewResult=true;
				previewHandler.sendEmptyMessage(1);
			}
		});
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bPreViewResult=false;
				previewHandler.sendEmptyMessage(0);
			}
		});
		
		
		mpreviewAdapter = new PreViewAdapter(null,ph.mActivity);
		lv.setAdapter(ph.mpreviewAdapter);
		lv.setSelection(0);
		// Tapping a row only selects it. All edits act on selectedRow.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				selectedRow=position;
				mpreviewAdapter.setCurrentItem(position);
				mpreviewAdapter.notifyDataSetChanged();
			}});
		
		// Not cancelable, so the back key cannot dismiss it. Only btnReturn, through code 0,
		// closes it and ends the nested loop.
		mpreviwDialog =new AlertDialog.Builder(ph.mActivity).setCancelable(false).setView(rootLayout).create();
	}
	/**
	 * Changes only the adapter item's image. The LabelModel stays as it was.
	 */
	public void ShowEffectBitmap(int idx,Bitmap bmp){
		KMPrintPreviewItem iditem=mpreviewAdapter.getItem(idx);
		iditem.bmp=bmp;
		mpreviewAdapter.setItem(idx, iditem);
		mpreviewAdapter.notifyDataSetChanged();
	}
	/**
	 * size is +1 or -1. Only when changeFontSize reports a change is the label re-rendered and the
	 * row's image and text info refreshed.
	 */
	public void ChangeTextFontSize(int idx,int size) {
		KMPrintPreviewItem iditem=mpreviewAdapter.getItem(idx);
		LabelModel lm=m_models.get(iditem.modelid);
		if (lm.changeFontSize(iditem.labelid,-1,size)){
			iditem.bmp=lm.getLabelBitmaps(true).get(iditem.labelid);
			iditem.misc=lm.getCurrTextInfo(iditem.labelid);
			m_models.set(iditem.modelid, lm);
			mpreviewAdapter.setItem(idx, iditem);
			mpreviewAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Moves the label to its next text entry, then re-renders it so the row shows the new text and
	 * image.
	 */
	public void ChangeCurrentText(int idx) {
		KMPrintPreviewItem valitem=mpreviewAdapter.getItem(idx);
		LabelModel lm=m_models.get(valitem.modelid);
		String val=lm.changeCurrTextInfo(valitem.labelid);
		valitem.misc=val;
		valitem.bmp=lm.getLabelBitmaps(true).get(valitem.labelid);
		mpreviewAdapter.setItem(idx, valitem);
		mpreviewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rotates the label in its model, then takes the re-rendered bitmap and text info for the row.
	 */
	public void RotateView(int idx) {
		KMPrintPreviewItem valitem=mpreviewAdapter.getItem(idx);
		LabelModel lm=m_models.get(valitem.modelid);
		lm.setRotate(valitem.labelid);
		valitem.bmp=lm.getLabelBitmaps(false).get(valitem.labelid);
		valitem.misc=lm.getCurrTextInfo(valitem.labelid);
		mpreviewAdapter.setItem(idx, valitem);
		mpreviewAdapter.notifyDataSetChanged();
	}
	
}

/*
 * Holds one page's bitmap and printer settings, and turns them into the ordered list of T10 data
 * packages for that page. buildPageData emits a start package, then one package per setting that
 * is not negative. It then rotates the bitmap by mPrintDirection, crops it to the printable width
 * and sends its size. Next it thresholds the rows into 1-bit lines, sends a line-statistics
 * package from buildMaxLengthPackage, then the lines with repeat counts, and finally a page-end
 * package. Settings are fixed by the constructors, and a negative value means the setting is left
 * out.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only the constructors assign the settings. A negative setting (the private constructor uses
 * -100) makes buildPageData send no package for it.
 */
final class TaskDataT10
implements Parcelable, Cloneable
{
  public static final Parcelable.Creator<TaskDataT10> CREATOR;
  private Bitmap m_bmp;
  private int mAutoPowerOff;
  private int mGapLen;
  private int mGapType;
  private int mLanguage;
  private int mMotorMode;
  /**
   * Not used when building page data; only equals, hashCode and toString read it.
   */
  protected int mPages;
  private int mPrintDensity;
  /**
   * 1 or 90 rotates by 90, 2 or 180 by 180, 3 or 270 by -90; any other value uses a rotation of 0.
   */
  private int mPrintDirection;
  private int mPrintQuality;
  private int mSpeed;
  /**
   * A pixel whose gray level is at or below this value becomes a set (black) bit; a negative value
   * falls back to 192.
   */
  private int mThreshold;

  // Converts the bitmap into 1-bit rows (MSB first), trailing empty bytes trimmed
  private static List getColorLineList(Bitmap bitmap, int threshold)
  {
    if (bitmap == null)
      return null;
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    // Rounds up to whole bytes, e.g. width 10 gives 2 bytes per row.
    int lineBytes = (width + 7) / 8;
    ArrayList lines = new ArrayList(height);
    for (int row = 0; row < height; row++)
    {
      byte[] line = new byte[lineBytes];
      for (int b = 0; b < lineBytes; b++)
        line[b] = 0;
      for (int col = 0; col < width; col++)
      {
        int pixel = pixels[row * width + col];
        if (Utils.toGray(Color.red(pixel), Color.green(pixel), Color.blue(pixel)) <= threshold)
          line[col / 8] |= (byte)(128 >> col % 8);
      }
      // Scans back to the last nonzero byte, and end++ turns that index into a length: [0x80,0,0]
      // becomes a 1-byte row. An all-zero row exits with end = -1 and keeps its full length,
      // because no copy is made.
      int end = line.length - 1;
      while (end >= 0)
      {
        if (line[end] == 0)
        {
          end--;
          continue;
        }
        end++;
        byte[] trimmed = new byte[end];
        for (int b = 0; b < end; b++)
          trimmed[b] = line[b];
        line = trimmed;
        break;
      }
      lines.add(line);
    }
    return lines;
  }

  // Package 37: maximum per-line value and maximum average over a sliding window of lines
  private static T10Package.T10DataPackage buildMaxLengthPackage(List<byte[]> lines, int windowSize)
  {
    // maxValues[0] is the largest calcMagicN of any single line; maxValues[1] is the largest
    // average over windowSize consecutive lines.
    int[] maxValues = BluetoothUtil.clearIntBuf(new int[2]);
    int count = 0;
    int windowSum = 0;
    int windowStart = 0;
    for (byte[] line : lines)
    {
      int magic = BluetoothUtil.calcMagicN(line);
      if (magic > maxValues[0])
        maxValues[0] = magic;
      windowSum += magic;
      // Once the window is full, the average is taken and the oldest line's value is dropped. With
      // windowSize 3 and values 4,6,8,2, the sums are 18 (average 6) and then 16 (average 5), so
      // maxValues[1] is 6. Integer division truncates.
      if (++count >= windowSize)
      {
        int average = windowSum / windowSize;
        if (average > maxValues[1])
          maxValues[1] = average;
        windowSum -= BluetoothUtil.calcMagicN(lines.get(windowStart));
        windowStart++;
      }
    }
    // With fewer lines than the window, the single average is taken over all lines instead.
    if (count < windowSize)
    {
      int average = windowSum / count;
      if (average > maxValues[1])
        maxValues[1] = average;
    }
    return T10Package.T10DataPackage.generateDataPackage(maxValues, (byte)37, null);
  }

  /**
   * x is the printable width in pixels and y is the window size passed to buildMaxLengthPackage.
   * Returns null when there is no bitmap or no line list. Packages are appended in the order the
   * printer receives them, and totalBytes sums their lengths only for the log line.
   */
  protected final List buildPageData(int x, int y) {
	    int totalBytes = 0;
	    if (m_bmp == null)
	      return null;
	    ArrayList packages = new ArrayList();
	    int[] noInts = null;
	    byte[] noData = null;
	    T10Package.T10DataPackage dataPackage;
	    // Package type 32 carries no values and opens the page.
	    dataPackage = T10Package.T10DataPackage.generateDataPackage(noInts, (byte)32, noData);
	    if (dataPackage != null)
	      {
	        packages.add(dataPackage);
	        if (packages.size() > 0)
	          totalBytes += ((T10Package.T10DataPackage)packages.get(packages.size() - 1)).length();
	      }

	    // Each optional setting follows in this order: density, speed, quality, gap type, gap
	    // length (69), motor mode (71), auto power off (72), language (73). A setting is sent only
	    // when it is zero or more.
	    if (mPrintDensity < 0 )
	      dataPackage = null;
	    else
	      dataPackage = T10Package.T10DataPackage.generateDataPackage(new int[] { mPrintDensity }, T10Package.DENSITY, noData);
	      if (dataPackage != null)
	        {
	          packages.add(dataPackage);
	          if (packages.size() > 0)
	            totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	        }

	      if (mSpeed < 0)
	          dataPackage = null;
	      else
	          dataPackage = T10Package.T10DataPackage.generateDataPackage(new int[] { mSpeed }, T10Package.SPEED, noData);
	      if (dataPackage != null)
	       {
	          packages.add(dataPackage);
	          if (packages.size() > 0)
	            totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	       }

	      if (mPrintQuality < 0)
	         dataPackage = null;
	      else
	         dataPackage = T10Package.T10DataPackage.generateDataPackage(new int[] { mPrintQuality }, T10Package.QUALITY, noData);
	      if (dataPackage != null)
	         {
	           packages.add(dataPackage);
	           if (packages.size() > 0)
	              totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	          }

	      if (mGapType < 0)
	             dataPackage = null;
	      else
	             dataPackage = T10Package.T10DataPackage.generateDataPackage(new int[] { mGapType }, T10Package.GAP_TYPE, noData);
	      if (dataPackage != null)
	             {
	             packages.add(dataPackage);
	             if (packages.size() > 0)
	                totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	             }

	      if (mGapLen < 0)
	        dataPackage = null;
	      else
	        dataPackage = T10Package.T10DataPackage.generateDataPackage(new int[] { mGapLen }, (byte)69, noData);
	      if (dataPackage != null)
	        {
	          packages.add(dataPackage);
	          if (packages.size() > 0)
	            totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	        }

	      if (mMotorMode < 0)
	        dataPackage = null;
	      else
	        dataPackage = T10Package.T10DataPackage.generateDataPackage(new int[] { mMotorMode }, (byte)71, noData);
	      if (dataPackage != null)
	         {
	            packages.add(dataPackage);
	            if (packages.size() > 0)
	               totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	        }

	      if (mAutoPowerOff < 0)
	            dataPackage = null;
	      else
	            dataPackage = T10Package.T10DataPackage.generateDataPackage(new int[] { mAutoPowerOff }, (byte)72, noData);
	      if (dataPackage != null)
	         {
	              packages.add(dataPackage);
	              if (packages.size() > 0)
	                 totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	         }

	      if (mLanguage < 0)
	        dataPackage = null;
	      else
	        dataPackage = T10Package.T10DataPackage.generateDataPackage(new int[] { mLanguage }, (byte)73, noData);
	      if (dataPackage != null)
	        {
	           packages.add(dataPackage);
	           if (packages.size() > 0)
	             totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	        }

	      Bitmap bitmap;
	      // Rotation happens before cropping, so x limits the width of the rotated image.
	      switch (mPrintDirection)
	      {
    		 case 1:
    			 bitmap = Utils.bmpRotate(m_bmp, 90);
    			 break;
    		 case 2:
    		    bitmap = Utils.bmpRotate(m_bmp,180);
    		    break;
    		 case 3:
    		    bitmap = Utils.bmpRotate(m_bmp, -90);
    		    break;
    		 case 90:
    		     bitmap = Utils.bmpRotate(m_bmp, 90);
    		     break;
    		 case 180:
    		      bitmap = Utils.bmpRotate(m_bmp, 180);
    		      break;
    		 case 270:
    		      bitmap = Utils.bmpRotate(m_bmp, -90);
    		      break;
    		 default:
    		     bitmap = Utils.bmpRotate(m_bmp, 0);
    		     break;
	        }
	      int width = bitmap.getWidth();
	      int height = bitmap.getHeight();
	      // Crop to the printable width, centred
	      if (width > x)
	    	 {
	    	   bitmap = Bitmap.createBitmap(bitmap, (width - x) / 2, 0, x, height);
	    	   width = bitmap.getWidth();
	    	   height = bitmap.getHeight();
	    	 }

	      // Type 38 carries the row count and type 39 the bytes per full row, both after rotation
	      // and cropping. Individual lines may be shorter because trailing empty bytes are
	      // trimmed.
	      dataPackage = T10Package.T10DataPackage.generateDataPackage(new int[] { height }, (byte)38, noData);
	      if (dataPackage != null)
	        {
	           packages.add(dataPackage);
	           if (packages.size() > 0)
	              totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	        }

	      dataPackage = T10Package.T10DataPackage.generateDataPackage(new int[] { (width + 7) / 8 }, (byte)39, noData);
	      if (dataPackage != null)
	          {
	             packages.add(dataPackage);
	             if (packages.size() > 0)
	               totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	          }

	      int threshold;
	      if (mThreshold < 0)
	          threshold = 192;
	      else
			  threshold = mThreshold;

	      List lines = getColorLineList(bitmap, threshold);
	      if (lines == null)
	     	 return null;
	      dataPackage = buildMaxLengthPackage(lines, y);
	      if (dataPackage != null)
	        {
	          packages.add(dataPackage);
	          if (packages.size() > 0)
	              totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	         }

	      // Identical consecutive lines are sent once with a repeat count
	      int repeat = 0;
	      // repeat counts how many following rows equal the current one. For rows A,A,A,B it sends
	      // A with repeat 2, then B with repeat 0, and each send resets the count.
	      for (int row = 0; row < lines.size(); row++)
	      {
	      byte[] nextLine;
	      byte[] line = (byte[])lines.get(row);
	      // The last row has no successor, so it always ends any pending run and is sent.
	      if (row >= -1 + lines.size())
	         nextLine = null;
	      else
	        nextLine = (byte[])lines.get(row + 1);

	      if ((nextLine != null) && (BluetoothUtil.same(line, nextLine)))
	      {
	        repeat++;
	      }
	      else if (BluetoothUtil.isspaceline(line))
	              {
	                 // A blank row is sent as type 34 with only its repeat count and no pixel
	                 // data.
	                 dataPackage = T10Package.T10DataPackage.generateDataPackage(new int[] { repeat }, (byte)34, noData);
	                 if (dataPackage != null)
	                 {
	                    packages.add(dataPackage);
	                    if (packages.size() > 0)
	                      totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	                 }
	                 repeat = 0;
	        	   }
	         else
	         {
	        	// For other rows, type 33 carries the repeat count, the offset start and the row
	        	// bytes from start to the end of the row.
	        	int start = BluetoothUtil.notspaceposition(line);
	        	int length = line.length - start;
	        	byte[] data = BluetoothUtil.copy(line, start, BluetoothUtil.clear(new byte[length]), length);
	        	dataPackage = T10Package.T10DataPackage.generateDataPackage(new int[] { repeat, start }, (byte)33, data);
	            if (dataPackage != null)
	            {
		           packages.add(dataPackage);
		           if (packages.size() > 0)
		              totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
		        }
	            repeat = 0;
	           }
	      }

	      // Closes the page; it is sent even when no row packages were produced.
	      dataPackage = T10Package.T10DataPackage.generateDataPackage(noInts, T10Package.PAGE_END, noData);
	      if (dataPackage != null)
	          {
	            packages.add(dataPackage);
	            if (packages.size() > 0)
	              totalBytes += ((T10Package.T10DataPackage)packages.get(-1 + packages.size())).length();
	      }

	      Log.i("DZBluetoothSynchronous", "One Page Data Bytes: " + totalBytes);
	      return packages;
    }

  /**
   * Shallow copy via Object.clone, so the copy shares the same Bitmap object. Because the class is
   * Cloneable, the catch branch and null return are not reached in practice.
   */
  private TaskDataT10 copy()
  {
    try
    {
      return (TaskDataT10)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  /**
   * Bitmaps are compared by copying both full pixel arrays, so the cost grows with image size. A
   * non-TaskDataT10 argument fails the cast, and a null bitmap on the other side fails getPixels
   * access; both exceptions are caught and give false.
   */
  @Override
  public final boolean equals(Object object)
  {
    if (this == object)
      return true;
    if (object == null)
      return false;
    try
    {
      TaskDataT10 other = (TaskDataT10)object;
      if (this.m_bmp == null)
      {
        if (other.m_bmp != null)
          return false;
      }
      else
      {
        int[] pixels = new int[this.m_bmp.getWidth() * this.m_bmp.getHeight()];
        this.m_bmp.getPixels(pixels, 0, this.m_bmp.getWidth(), 0, 0, this.m_bmp.getWidth(), this.m_bmp.getHeight());
        int[] otherPixels = new int[other.m_bmp.getWidth() * other.m_bmp.getHeight()];
        other.m_bmp.getPixels(otherPixels, 0, other.m_bmp.getWidth(), 0, 0, other.m_bmp.getWidth(), other.m_bmp.getHeight());
        if (!Arrays.equals(pixels, otherPixels))
          return false;
      }
      // After the pixels match, every int setting must match, including mPages.
      if (this.mGapLen != other.mGapLen)
        return false;
      if (this.mGapType != other.mGapType)
        return false;
      if (this.mPages != other.mPages)
        return false;
      if (this.mPrintDensity != other.mPrintDensity)
        return false;
      if (this.mPrintQuality != other.mPrintQuality)
        return false;
      if (this.mMotorMode != other.mMotorMode)
        return false;
      if (this.mAutoPowerOff != other.mAutoPowerOff)
        return false;
      if (this.mLanguage != other.mLanguage)
        return false;
      if (this.mPrintDirection != other.mPrintDirection)
        return false;
      if (this.mSpeed != other.mSpeed)
        return false;
      return this.mThreshold == other.mThreshold;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * From the fields equals compares, leaving out the bitmap, so equal tasks hash alike.
   */
  @Override
  public final int hashCode()
  {
    return Arrays.hashCode(new int[] { this.mGapLen, this.mGapType, this.mPages, this.mPrintDensity, this.mPrintQuality,
        this.mMotorMode, this.mAutoPowerOff, this.mLanguage, this.mPrintDirection, this.mSpeed, this.mThreshold });
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
  }

  @Override
  public final String toString()
  {
    return "TaskData [matBitmap=" + this.m_bmp + ", mPrintDensity=" + this.mPrintDensity + ", mPrintSpeed=" + this.mSpeed + ", mPrintQuality=" + this.mPrintQuality + ", mGapType=" + this.mGapType + ", mGapLen=" + this.mGapLen + ", mMotorMode=" + this.mMotorMode + ", mAutoPowerOff=" + this.mAutoPowerOff + ", mLanguage=" + this.mLanguage + ", mPrintDirection=" + this.mPrintDirection + ", mPages=" + this.mPages + ", mThreshold=" + this.mThreshold + "]";
  }


  static
  {
    // The result of this constructor call is discarded; only CREATOR is kept.
    new TaskDataT10();
    CREATOR = new Parcelable.Creator<TaskDataT10>()
    {
      @Override
      public TaskDataT10 createFromParcel(Parcel parcel)
      {
        return null;
      }

      @Override
      public TaskDataT10[] newArray(int size)
      {
        // Returns an array of nulls of the requested size for Parcelable array creation.
        return new TaskDataT10[size];
      }
    };
  }

protected TaskDataT10(Bitmap bitmap, int printDensity, int speed, int printQuality, int
		gapType, int gapLen, int motorMode, int autoPowerOff, int language, int printDirection, int pages, int
		threshold)
  {
	  // Values are stored as given, with no range checks. Negative values therefore act as "not
	  // set" in buildPageData, and the bitmap reference is kept, not copied.
	  this.m_bmp = bitmap;
      mPrintDensity=printDensity;
      mSpeed=speed;
      mPrintQuality=printQuality;
      mGapType=gapType;
      mGapLen=gapLen;
      mMotorMode=motorMode;
      mAutoPowerOff=autoPowerOff;
      mPages=pages;
      mLanguage=language;
      mPrintDirection=printDirection;
      mThreshold=threshold;
  }

/**
 * Setting everything to -100 makes buildPageData skip every optional setting, use threshold 192
 * and rotation 0. With m_bmp null, buildPageData returns null.
 */
private TaskDataT10()
  {
    m_bmp = null;
    mPrintDensity = -100;
    mSpeed = -100;
    mPrintQuality = -100;
    mGapType = -100;
    mGapLen = -100;
    mMotorMode = -100;
    mAutoPowerOff = -100;
    mLanguage = -100;
    mPrintDirection = -100;
    mPages = -100;
    mThreshold = -100;
  }
}

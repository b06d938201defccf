/*
 * An image span that keeps the Uri it was built with and reports that Uri's string as its source.
 */
package com.elnofen.project.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.style.ImageSpan;

public class RichImageSpan extends ImageSpan{
	private Uri mUri;

        public RichImageSpan(Context context, Bitmap b ,Uri uri){
                super(context, b);
                mUri = uri;
        }
        @Override
        public String getSource() {
                // Throws NullPointerException if the span was built with a null uri.
                return mUri.toString();
        }
}

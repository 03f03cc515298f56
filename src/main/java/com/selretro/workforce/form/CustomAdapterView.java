/*
 * Builds one list row in which each column gets its own line, holding a title and either a text
 * value or a photo loaded from a file path. The lines stack vertically beside a right-arrow image.
 * The constructor fills the views from a data array indexed in step with the column list. setData
 * later refills the same views with another row's data, so both need the same column order and a
 * data length of at least the column count.
 */
package com.selretro.workforce.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selretro.workforce.R;

import java.io.File;
import java.util.List;

class CustomAdapterView extends LinearLayout  {

    private TextView[] txtTitleView;
    /**
     * Value views, one per column in column order; photo columns hold ImageViews and the others
     * TextViews, which setData relies on when it casts them.
     */
    private View[] views; 
    private List<ListData> colNames;

    public CustomAdapterView(Context context, List<ListData> colNames, Object[] data){        
        super(context);
         
        this.colNames = colNames;
        this.views = new View[colNames.size()];
        this.txtTitleView = new TextView[colNames.size()];
        
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setPadding(5, 5, 0, 12);
        this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        
        /* Add a vertical layout to contain the rows */
        LinearLayout outer = new LinearLayout(context);
        // Zero width with weight 1 lets the text block take all the width the arrow does not use.
        outer.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        outer.setOrientation(LinearLayout.VERTICAL);
        
        /* Add a row to the vertical layout */
        LinearLayout inner = new LinearLayout(context);
        LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inner.setLayoutParams(params);
        inner.setOrientation(LinearLayout.HORIZONTAL);
             
        /* Go through the column names and add a new row to the vertical
         * layout for every single column name */
        for(int index = 0, l=0; index< txtTitleView.length; index++, l++ ){
        	
            txtTitleView[index] = new TextView(context);
            txtTitleView[index].setTextSize(16);
            txtTitleView[index].setTextAppearance(context,R.style.MainListItemStyle);

            String colTitle = colNames.get(index).colName;
            txtTitleView[index].setText(colTitle);
            inner.addView(txtTitleView[index]);
            
            /* Add an Image View if the column is a photo, otherwise
             * add a text view */
            if(colNames.get(index).isPhoto){
            	views[l] = new ImageView(context);
            	((ImageView)views[l]).setPadding(5, 0, 0, 12);
            	// No parent is passed yet, so the photo is only set, not invalidated; a null entry
            	// leaves the image empty.
            	this.setPhoto(null, l, (String)data[l]);
            	inner.addView(views[l]);
            }
            else {	
            	views[l] = new TextView(context);
            	TextView textView = (TextView)views[l];
            	textView.setText((String)data[l]);
            	textView.setTextAppearance(context,R.style.ListItemStyle);
            	textView.setPadding(5, 0, 0, 15);
            	inner.addView(views[l]);
            }
            
            // Each line is added and then a fresh layout is made, so every column sits on its own
            // line.
            outer.addView(inner);             
            inner = new LinearLayout(context);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            inner.setLayoutParams(params);
            inner.setOrientation(LinearLayout.HORIZONTAL);                 
         }      
        
        this.addView(outer);
        // Weight 0 keeps the arrow at its natural size at the right edge.
        LayoutParams smallParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0.0f);
        ImageView rightArrow = new ImageView(context);
        rightArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.list_item_arrow));
        rightArrow.setLayoutParams(smallParams);
        this.addView(rightArrow);  
    }

    public void setData(Object[] data, ViewGroup parentView){
        for(int index=0, k=0; index< this.views.length; index++, k++ ){
            // Entries are cast to String, so every data value must be a String or null.
            if(this.colNames.get(index).isPhoto){
            	this.setPhoto(parentView, index, (String)data[k]);          	
            }else{
            	((TextView)this.views[index]).setText((String)data[k]);            	
            }
         }
    }    
    /**
     * A null path, or a path to a file that does not exist, returns without touching the image, so
     * the image shows whatever it held before.
     */
    private void setPhoto(ViewGroup parentView, int index, String photoFileName){
    	
    	if(photoFileName == null){
    		return;
    	}
    	
    	ImageView imageView = ((ImageView)views[index]);
    	File imageFile = new File(photoFileName);
		if(imageFile.exists()) {
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
			/* An option to reduce the image size if required */
			bitmapFactoryOptions.inSampleSize = 10;
			// The sample size set above shrinks each dimension by a power-of-two factor and
			// Android rounds 10 down to 8, so a 1600x1200 photo decodes to 200x150.
			Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getPath(), bitmapFactoryOptions);	
			imageView.setImageBitmap(myBitmap);
			// Only setData passes a parent, so invalidation happens only when a row is refilled.
			if(parentView != null){
				parentView.invalidateDrawable(imageView.getDrawable());
			}
		}
    }
 }

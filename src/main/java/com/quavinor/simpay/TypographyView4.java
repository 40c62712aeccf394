/*
 * Draws a two-column list from a JSONArray of rows, each row a JSONArray whose first string is a
 * label and whose second is a value. setText measures the widest label and adds the gap to fix
 * where the value column starts, then requests a redraw. onDraw draws labels at the left edge and
 * values from that column, wrapping a value that is too wide one character at a time. Both methods
 * leave out rows with an empty label or value.
 */
package com.quavinor.simpay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

public class TypographyView4 extends View
 {	  
	  private JSONArray items;  
	  private Paint leftPaint = new Paint();
	  private Paint rightPaint = new Paint();
	  /**
	   * Used both as the paint size and as the line height in onDraw, one textSize per line.
	   */
	  private float textSize;
	  /**
	   * Set in onSizeChanged; onDraw treats it as the right edge when wrapping.
	   */
	  private int viewWidth;
	  private int gapWidth = 0;
	  /**
	   * Left edge of the value column: the widest label plus gapWidth, e.g. labels 40 and 62 wide
	   * give 62 + 16 = 78.
	   */
	  float maxTextWidth = 0;
	  /**
	   * Number of rows setText kept after dropping those with an empty side.
	   */
	  int rowCount = 0;
	  
	  public TypographyView4(Context context) {
	    super(context);
	    initPaints();  
	  }  
	  
	  public TypographyView4(Context context, AttributeSet attrs) {  
	    super(context, attrs);  
	    initPaints();  
	  }  
	  
	  public TypographyView4(Context context, AttributeSet attrs, int defStyle) {  
	    super(context, attrs, defStyle);  
	    initPaints();  
	  }  
	  
	  private void initPaints() {   
	    textSize = 15;  

	    leftPaint.setAntiAlias(true);  
	    leftPaint.setTextSize(textSize);  
	    leftPaint.setColor(Color.BLACK);  

	 
	    rightPaint.setAntiAlias(true);  
	    rightPaint.setTextSize(textSize);  
	    rightPaint.setColor(Color.BLACK);  
	    
	    gapWidth = 16;
	    
	    
	  }
	  
	  
	  @Override  
	  protected void onSizeChanged(int w, int h, int oldw, int oldh) {  
	    super.onSizeChanged(w, h, oldw, oldh);  
	    viewWidth = getWidth();  
	  }  
	  
	  public void setText(JSONArray items) {  
	    this.items = items;  
	    maxTextWidth = 0;
	    if(items != null){
	    	try {
	    		int total = rowCount = items.length();
	        	for(int i=0; i<total; i++) {
	        		JSONArray aRow  = (JSONArray) items.get(i);
	        		String leftText = aRow.getString(0);
	            	String rightText = aRow.getString(1); 
	            	if(TextUtils.isEmpty(leftText) || TextUtils.isEmpty(rightText)) {
	            		rowCount--;
	            		continue;
	            	}	
	        		float width = leftPaint.measureText(leftText);
	            	if(width > maxTextWidth) maxTextWidth = width;                           	    		
	        	}
	        	// If any row throws, the empty catch means the gap is never added and no redraw is
	        	// requested.
	        	maxTextWidth += gapWidth;
	    		invalidate();  
	    	}
	    	catch(Exception e) {
	    		
	    	}
	    	
		}
	  }  
	  
	  @Override  
	  protected void onDraw(Canvas canvas) {
	    if(items == null) return;
	    int line = 0;
	    float y=0;
	    float x;
	    int k;
	    String left;
	    String right;
	    char c[];
	    JSONArray aRow;

	    try {
	        // rows with an empty left or right text are skipped, as setText leaves them out
	        for(int i=0; i<items.length(); i++) {
	        	aRow = (JSONArray) items.get(i);
	        	// Baseline of the row's first line; with textSize 15 the first row sits at 15 and
	        	// the next at 45, since line grows by 2 per row.
	        	y = (line + 1) * textSize;
	        	left = aRow.getString(0);
	        	right = aRow.getString(1);
	        	if(TextUtils.isEmpty(left) || TextUtils.isEmpty(right)) continue;
	        	canvas.drawText(left, 0, y, leftPaint); 
	        	float width = rightPaint.measureText(right);
	        	// Wraps when the value is wider than the space to the right of the column.
	        	if(width > viewWidth - maxTextWidth)  { //need wrap multiple lines

	        		c = right.toCharArray();
	        		x = maxTextWidth;
	        		for(k=0;k<c.length;k++){
	        		    width = rightPaint.measureText(c,k,1);
	        		    // A character that would cross the right edge starts a new line back at
	        		    // the column, one textSize lower.
	        		    if(viewWidth - x < width) {
	        		    	line++;
	        		    	x = maxTextWidth;
	        		    	y += textSize;
	        		    }
	        		    canvas.drawText(c,k,1,x,y,rightPaint);
	        		    x += width;
	        		}
	        	} 
	        	else {	        		
	        		canvas.drawText(right, maxTextWidth, y, rightPaint);
	        	}
	        	// Adding two lines leaves one blank line after each row, counted after any wrapped
	        	// lines.
	        	line += 2;
	        }	
		} catch (JSONException e) {
		}	    
	  }
	}

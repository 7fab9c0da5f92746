/*
 * A full-screen MIDP canvas that browses directories, shows a file's bytes and edits selections of
 * them. All drawing goes into the off-screen bufferImage, and paint only copies that image to the
 * screen. Every key goes through processKey. It sends the key to one of four handlers, picked by
 * the flags menuOpen, browsing, viewing and inMenu, and then repaints. Choosing a file in the
 * browser loads its bytes into the static data array and switches to viewing. The viewer and its
 * two menus then share cursor, topRow, the selection fields and lastDrawnRow. These fields decide
 * how much of the view each key redraws.
 */
package unnamed;

import pellarel.pellarel_2;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class HexEditorCanvas extends Canvas
{
  
private Font headerFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
  
private Font itemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public String[] pathStack;
  public String[] entries;
  public String selectedPath;
  public int depth;
  /**
   * Selected entry per browse depth, indexed by depth alongside scrollOffsets and pathStack; all
   * three are sized 1000 in the constructor, which bounds how deep the browser can go.
   */
  public int[] selections;
  public int[] scrollOffsets;
  public int drawY;
  public int rowIndex;
  public int selectedRowY;
  public int listRows;
  public int lastRowIndex;
  public int lineHeight;
  public int headerHeight;
  public int titleLineHeight;
  public boolean browsing;
  public boolean headerDirty;
  /**
   * topRow at the last full redraw of the view; handleViewKey redraws only the rows around the
   * cursor when this still equals topRow, so setting it to -1 forces a full redraw.
   */
  public static int lastDrawnRow;
  public int cursorLine;
  public int dataIndex;
  public int lastVisibleRow;
  public int thumbY;
  public boolean selecting;
  public boolean menuOpen;
  public byte[] clipboard;
  public int selectionDelta;
  public int selectionAnchor;
  public int rowPadding;
  public int menuIndex;
  public int selectionEnd;
  public boolean inSelection;
  public pellarel_2 midlet;
  public Graphics bufferGraphics;
  public Image bufferImage;
  public int bytesPerRow;
  public int hexX;
  /**
   * Bytes shown and edited by the viewer; static and replaced whole when a file is loaded.
   */
  public static byte[] data;
  public int columnIndex;
  public int rowOffset;
  public int textAnchor;
  /**
   * Byte index of the cursor, clamped by handleViewKey to 0..data.length, so it may sit one past
   * the last byte.
   */
  public int cursor;
  public int topRow;
  public static int fontSize;
  public static int fontStyle;
  public static int viewMode;
  public static int backgroundColor;
  public static int textColor;
  public char currentChar;
  public int cursorRow;
  public int cursorColumn;
  public int charHeight;
  public int charWidth;
  public int glyphWidth;
  public int screenRows;
  public boolean viewing;
  public boolean inMenu;
  private String lastPath;
  public int selectedOption;
  private static int gameAction;
  private static String keyName;
  public int textLineHeight;
  public boolean suppressSoftKey;

  public HexEditorCanvas(pellarel_2 midlet)throws IOException
  {
    // Only the first two entries are used: background is colors[0] and text is colors[1].
    int[] colors = {16777215, 0, 16711680, 65280, 255};
    textColor = colors[1];
    backgroundColor = colors[0];
    lastPath="";   
    super.setFullScreenMode(true);
    headerDirty = true;
    browsing = true;
    depth = 0;
    selections = new int[1000];
    scrollOffsets = new int[1000];
    pathStack = new String[1000];
    selections[depth] = 0;
    scrollOffsets[depth] = 0;
    pathStack[depth] = "";
  

    entries = FileStore.listRoots();

	lineHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    headerHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
    titleLineHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight();
    listRows = (getHeight() - headerHeight) / lineHeight - 1;
  

    lastDrawnRow = -1;
    cursorLine = 0;
    menuOpen = false;
    selecting = false;
    clipboard = null;
    selectionDelta = 0;
    selectionAnchor = 0;    
    rowPadding = 0;
    menuIndex = 0;
    inMenu = false;
    viewing = false;
    suppressSoftKey = false;
    inSelection = false;
    selectionEnd = -1;
    // data must be set before setFontAndLayout runs, because that method reads data.length.
    data =pellarel_2.toUtf8Bytes("Ch\u01b0a cho\u0323n") ;
   

    textAnchor = Graphics.TOP | Graphics.LEFT;
    cursor = 0;
    topRow = 0;    
    this.midlet = midlet;
    // The buffer must exist before setFontAndLayout, which sets its font and measures through
    // bufferGraphics.
    bufferImage = Image.createImage(getWidth(), getHeight());
    bufferGraphics =bufferImage.getGraphics();
    viewMode = 2;
   
    setFontAndLayout(viewMode, fontStyle, fontSize);

  }

  /**
   * Draws the first screen, the file browser. The settings were read after the constructor laid
   * itself out, so the layout is redone with the stored font first.
   */
  public final void initView(int key)
  {
    setFontAndLayout(viewMode, fontStyle, fontSize);
    handleBrowseKey(key);
  }


public final void openCurrentFile() throws Exception
{ 
       // Uses the non-short-circuit &, so both tests always run; the class reader runs only for a
       // ".class" name that differs from the last one read.
       if((lastPath.equals(midlet.path+midlet.name)==false)&(midlet.name.endsWith("class")))
        {
          
          try{           
            // lastPath is updated before the read, so a file whose read throws is not read again
            // on the next call with the same path.
            lastPath=midlet.path+midlet.name;
            new ClassFileReader(midlet.path+midlet.name);
          }catch(Exception e){}
        }

        // The listing is loaded from the .class path with ".dis" appended, whether or not a class
        // reader ran above.
        new DisassemblyLoader(midlet.path+midlet.name+".dis",this);
        // The data is the listing now, so a save writes the listing, not over the .class file.
        midlet.name += ".dis";
    
    System.out.println("midlet.path+midlet.name= "+midlet.path+midlet.name);
    
    
    // Forces the next view key to redraw the whole screen.
    lastDrawnRow=-1;
  
    
  }
  
  
  /**
   * Only uppercase A-F map to 10-15; every other character goes to Integer.parseInt, which throws
   * NumberFormatException for anything but a digit, lowercase letters included.
   */
  public static int hexDigitValue(char c)
{
	if (c == 'A')  return 10;
	if (c == 'B')  return 11;
	if (c == 'C')  return 12;
	if (c == 'D')  return 13;
	if (c == 'E')  return 14;
	if (c == 'F') return 15;
	
	return Integer.parseInt("" + c);
}




/**
 * Masking with 0xFF makes the byte unsigned before formatting; e.g. -1 gives "ff", shown as "FF",
 * and 10 gives "a", padded to "0A".
 */
public static String toHexByte(byte b)
{
	String str = Integer.toHexString(0xFF&b);

	str = str.toUpperCase();

	if (str.length() == 1)
		str = "0" + str;

	return str;
}


/**
 * Pads the unsigned value to three digits, so every cell in decimal mode has the same width; e.g.
 * 7 gives "007", 42 gives "042" and -1 gives "255".
 */
public static String toDecimalByte(byte b)
{
	String str = (""+(0xFF&b));

	

	if (str.length() == 1) str = "00" + str;

	if (str.length() == 2) str = "0" + str;

	return str;
}



	
/**
 * Maps a two-byte pair to one character by indexing the table with the unsigned trail byte minus
 * 128. Two pairs are first moved to codes 192 and 193; e.g. lead -48 with trail 129 reads index
 * 64. When the index falls outside the table, charAt throws and the lead byte cast to char is
 * returned.
 */
public static char decodeCharPair(byte lead, byte trail)
{
	String table = "rstufhtschshschyeyuyaABVGDEZhZIYKLMNOPRSTUFHTsChShSchYEYuYaabvgdezhziyklmnopEe ";
	int code = 0xFF & trail;
	if ((lead == -48) & (code == 129)) {
		code = 192;
	}

	if ((lead == -47) & (code == 145)) {
		code = 193;
	}

	try {
		return table.charAt(code - 128);
	} catch (Exception e) {
		return (char)lead;
	}
}

	
	
  

  
  /**
   * Handles a key in view mode in three steps. First the key moves cursor, topRow and cursorLine,
   * or triggers an action. Then these are clamped. Finally the data is redrawn into the buffer, in
   * full or only around the cursor. cursorRow and cursorColumn come from the previous draw, so
   * movement depends on what was last drawn.
   */
  public final void handleViewKey(int key) {
	  
	  // The anchor is reset to the cursor on both toggles, so a new selection always starts at the
	  // current byte.
	  if(key == KEY_STAR)//toggle selection
	  {
		 if(selecting)
	     {
		   selecting=false;
		   lastDrawnRow=-1;
		 }
		 else 
	     {
	    	 selecting=true;
	     }
	    lastDrawnRow=-1;
		 selectionAnchor = cursor;
	  } 
	
	else if(key == KEY_NUM0 )//switch hex/dec/symb
    {
      // Cycles 0, 1, 2: mode 1 draws decimal, mode 0 hex, and mode 2 draws only the character
      // column; the layout depends on the mode, so it is recomputed.
      viewMode++;
      if (viewMode > 2) viewMode = 0;
      setFontAndLayout(viewMode, fontStyle, fontSize);
    }
	else if(key == KEY_NUM4 | key == -3)
	{
		 				--cursor;
						// cursorColumn is 1-based, so column 1 means the cursor leaves its line;
						// at screen row 0 the view also scrolls up one row.
						if (cursorColumn == 1) {
							--cursorLine;
						}
						if (cursorRow == 0 & cursorColumn == 1) {
							--topRow;
							--cursorLine;
						}
	 }
	else if(key == KEY_NUM6 | key == -4)
	{
					cursor++;
    				// Scrolls only when the cursor is on the last usable screen row and in the
    				// last column, so the next byte wraps onto a new row.
    				if (cursorRow >= (screenRows - 1 - rowPadding) & cursorColumn == bytesPerRow)
    				{
      	 				topRow++;
      	 				cursorLine++;
    				}
	}
		
	else if(key == KEY_NUM8 )//down
	{		
					 cursor += bytesPerRow;
    				if (cursorRow >= screenRows - 1 - rowPadding) topRow++;
      	 			cursorLine++;
	}
	else if(key == KEY_NUM2)//up
	{						
      				cursor -= bytesPerRow;
      				if (cursorRow == 0) topRow--;
      				cursorLine--;
	}		
	else if(key == -2)//next page
	{		 				
				  lastDrawnRow=-1;
	      		  // If the new top row would start past the end of data, the page move is undone
	      		  // for topRow; the cursor is not undone and is clamped to data.length below.
	      		  cursor += (screenRows * bytesPerRow);
      			 topRow += screenRows;
      			 if (bytesPerRow * topRow > data.length)
      			 {
        			topRow -= screenRows;
       
      			}
	}
	
	else if(key == -1)//previous page
	{		
				  lastDrawnRow=-1;
      			  // Both values may go negative here and are clamped to 0 below.
      			  cursor -= (screenRows * bytesPerRow);
      			  topRow -= screenRows;
	}

	else if(key == KEY_NUM7 )//oznachit
	{
		midlet.Sprav("Oznac","6");
    }

    else if(key == KEY_NUM5 | key == -5)
	{
			 // Without a selection this calls the midlet; with one it opens the clipboard icon
			 // menu, which takes over the keys.
			 if(selecting==false) {
				 midlet.decodeText();midlet.Sprav("Menu","");
			 }
			 else {
				 showClipboardMenu(0);
			 }
	} 
	  
	if(selecting)
	{
		// In selection mode the key and key name are cleared so none of the edit, exit or search
		// branches below run.
		key=0;
		gameAction=0; 
		keyName="";
	}

 if(key==-10 | keyName.equals("Start"))
    {
    	 midlet.dobavitj(cursor, 1);
    }
    else if(key==-8)
    {
    	midlet.udalitj(cursor,1);
    } 
	else if (key == -7) 
	{
							headerDirty = true;
      						browsing = true;
							viewing = false;
      						lastDrawnRow = -1;
      						// Leaving to the browser redraws the list and returns before any data
      						// is drawn.
      						handleBrowseKey(0);
      						return;
	  }
    else if(key == KEY_NUM3)
    {
    	midlet.Sprav("Oznac","0");
    } 
	else if(key == KEY_NUM1)
	{
		  midlet.Sprav("Oznac","2");
    }
	else if(key == KEY_NUM9 )
     {
		 midlet.Sprav("Oznac","7");
	}
    else if(key==KEY_POUND & midlet.matchLength>0){
    	
    	midlet.searchBytes(midlet.rawBytes);
    }
    
  
  
      
   try
   {
      if (cursor < 0) cursor = 0;
      // The cursor may equal data.length, a position after the last byte; the loop below draws it
      // as a thin bar.
      if (cursor > data.length) cursor = data.length;
      if (topRow < 0) topRow = 0;
      

      
	
      // Partial redraw when the view has not scrolled: only the cursor's row and its neighbours
      // are cleared and redrawn. E.g. cursorLine 5 gives plus 1, rowOffset 4 and lastVisibleRow 6,
      // so rows 4 to 6 are cleared (charHeight*3) and drawn. At cursorLine 0, only rows 0 and 1
      // are cleared and drawn.
      if (lastDrawnRow == topRow)
      {
    	  
        int plus = 1;
        if (cursorLine < plus)
        {
          plus = 0;
          cursorLine = 0;
        }
        rowOffset = cursorLine - plus;
        dataIndex = (topRow + rowOffset)*bytesPerRow;
        lastVisibleRow = cursorLine + 1;       
       
        
        
        bufferGraphics.setColor(backgroundColor);
        bufferGraphics.fillRect(0,rowOffset * charHeight, getWidth(),charHeight * (2 + plus));
        
         }
      else
      {
		  
		
		// Scrollbar position is proportional to the cursor; e.g. height 320, cursor 50 and 101
		// bytes give 320*50/100 = 160. A single-byte file divides by zero, and the catch sets 0.
		try{thumbY=( (getHeight())*(cursor) ) / (data.length-1);}catch(Exception e){thumbY=0;}
		
		  dataIndex = (topRow)*bytesPerRow;
        lastVisibleRow = screenRows;
        // Records the top row of this full draw, so the next key may use a partial redraw.
        lastDrawnRow = topRow;
        rowOffset = 0;
      

        fillBackground(backgroundColor);
      }
     
      if (selecting)
      {
        selectionDelta = cursor - selectionAnchor;
        inSelection = true;
        // selectionEnd marks the anchor only when the cursor is before it (negative delta);
        // otherwise -1 matches no index.
        selectionEnd = selectionDelta < 0 ? selectionAnchor : -1;
      }
     
       columnIndex = 0;
      
       bufferGraphics.setColor(textColor);
	  
	   
		 
	   
      for(;;)
      {
        
		      
		// Past the last byte the loop ends. If the cursor is there, a thin bar is drawn at the
		// next free cell; columnIndex has not been advanced yet, so it already points at that
		// cell. Setting lastDrawnRow to -1 forces a full redraw next time.
		if (dataIndex > (data.length-1))
        {
          if (dataIndex == cursor)
          {
            bufferGraphics.setColor(0xFF0000);
            bufferGraphics.fillRect(hexX+2 + columnIndex * glyphWidth, rowOffset * charHeight, 1, charHeight);
            cursorLine = rowOffset;
            lastDrawnRow = -1;
          }
          break;
        }        
      
		
        // columnIndex runs 1..bytesPerRow; e.g. with 8 per row, the 9th byte starts column 1 of
        // the next row.
        columnIndex++;
		
        if (columnIndex > bytesPerRow)
        {
          columnIndex = 1;
          rowOffset++;
        }
        
        
		
        if (dataIndex == cursor)//cursors
        {
          // Records where the cursor was drawn, for the movement keys of the next call.
          cursorRow = rowOffset;
          cursorColumn = columnIndex;
          cursorLine = rowOffset;
        }

        if (rowOffset > lastVisibleRow) break;
        
		
        bufferGraphics.setColor(textColor);

		
        if(selecting)
        {
          // An empty selection shows as a thin red bar before the cursor byte, in both columns.
          if ((selectionDelta == 0) & (dataIndex == cursor))
          {
            bufferGraphics.setColor(0xFF0000);
            
			if(viewMode!=2)bufferGraphics.fillRect((columnIndex - 1) * charWidth, rowOffset * charHeight, 1, charHeight);
					
			bufferGraphics.fillRect(hexX+2 +(columnIndex - 1) * glyphWidth, rowOffset * charHeight, 1, charHeight);
          }

          if (selectionDelta != 0)
          {
            // Gray covers the half-open range from the lower end to the upper end. E.g. anchor 10,
            // cursor 14: bytes 10 to 13 are gray, and inSelection drops at 14. Anchor 14, cursor
            // 10: bytes 10 to 13 pass the ">= cursor" test, and the flag drops at 14.
            if ((selectionDelta >= 1) & (dataIndex == cursor)) inSelection = false;
            if ((dataIndex == selectionEnd) & (selectionDelta < 0)) inSelection = false;
            if ((inSelection) & ((dataIndex >= cursor) | (dataIndex >= selectionAnchor)))
            {
              bufferGraphics.setColor(0x808080);
              if(viewMode!=2)bufferGraphics.fillRect((columnIndex - 1) * charWidth, rowOffset * charHeight, charWidth, charHeight);
              bufferGraphics.fillRect(hexX+2 +(columnIndex - 1) * glyphWidth, rowOffset * charHeight, glyphWidth, charHeight);
            }
          }
          bufferGraphics.setColor(textColor);
        }
        else if ((dataIndex == cursor | (inSelection & dataIndex >= cursor)) & (!selecting))
        {
	     
          if(inSelection)bufferGraphics.setColor(0xFF0000);

          if (dataIndex == selectionEnd) inSelection = false;
		  if(viewMode!=2)bufferGraphics.fillRect((columnIndex - 1) * charWidth, rowOffset * charHeight, charWidth, charHeight);
		 bufferGraphics.fillRect(hexX+2 + (columnIndex - 1) * glyphWidth, rowOffset * charHeight, glyphWidth, charHeight);
          bufferGraphics.setColor(backgroundColor);
        }

	   
        // Number cells use charWidth per byte from x 0; the character column starts at hexX+2,
        // with glyphWidth per byte.
        if (viewMode!=2)bufferGraphics.drawString("" + (viewMode==1?toDecimalByte(data[dataIndex]):toHexByte(data[dataIndex])), (columnIndex - 1) * charWidth, rowOffset * charHeight, textAnchor);
                 
	    
		
		if((data[dataIndex]  == -48)|(data[dataIndex]  == -47))
		{  currentChar = decodeCharPair(data[dataIndex], data[dataIndex + 1]);}
		else{currentChar = (char)data[dataIndex];}
                 
                 bufferGraphics.drawString("" + currentChar, hexX+2 + (columnIndex - 1) * glyphWidth, rowOffset * charHeight, textAnchor);
                ++dataIndex;
        
      }
     
      // Reset, so a later call outside selection mode starts with no highlight.
      inSelection = false;

     
	if(viewMode!=2)
	{
      bufferGraphics.setColor(0xFF0000);
      bufferGraphics.drawLine(hexX, 0, hexX, getHeight());
    }
    
      
      // Status line orders the two ends ascending and shows their distance; e.g. anchor 10 and
      // cursor 14 give "From:10Here:14 = 4".
      if (selecting)
      {
        bufferGraphics.setColor(0xFF0000);
        bufferGraphics.fillRect(0, getHeight() - Initializer.textHeight, getWidth(), charHeight);
        bufferGraphics.setColor(0xFFFFFF);
        String line = "From:" + selectionAnchor + "Here:" + cursor;
        line = line + " = " + (cursor - selectionAnchor);
        
        if (selectionDelta < 0)
        {
          line = "From:" + cursor + "Here:" + selectionAnchor;
          line = line + " = " + (selectionAnchor - cursor);
        }
        
      
        Initializer.drawText(bufferGraphics, line, 0, getHeight() - Initializer.textHeight);
      }
     
    
	bufferGraphics.setColor(0x0000FF);//scroller
        bufferGraphics.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
        bufferGraphics.fillRect(getWidth() - 2, thumbY - 2, 2, 4);
	// The search key with matchLength 0 shows a red message box instead of searching.
	if((key==KEY_POUND) & (midlet.matchLength==0))showMessage("Kh\u00f4ng ti\u0300m th\u00e2\u0301y",16711680);
	
    
    }
     catch (ArrayIndexOutOfBoundsException e)
    {
      e.printStackTrace();
    }
  }


  /**
   * Draws the options menu over the whole buffer on every call. Up and down move selectedOption
   * with wrap among five options, and select (-5 or KEY_NUM5) runs the highlighted option. Text
   * rows are at multiples of textLineHeight: options start at y 2, then come the name (row 5),
   * size (6), cursor (7) and memory (8 to 10).
   */
  private void handleMenuKey(int key,String keyname)
  {
    bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
    textLineHeight = bufferGraphics.getFont().getHeight();
    fillBackground(0x6F6FFF);
    bufferGraphics.setColor(0xFFFFFF);
    drawShadowedText("Quay la\u0323i", 2, getHeight() - textLineHeight - 2, Graphics.TOP | Graphics.LEFT);
    // The cursor is shown 1-based in decimal and hex; e.g. cursor 255 shows "256 (100)".
    bufferGraphics.drawString("Vi\u0323 tri\u0301 con tro\u0309: " + (cursor + 1) + " (" + Integer.toHexString(cursor + 1).toUpperCase() + ")", 2, textLineHeight * 7, Graphics.TOP | Graphics.LEFT);

    
  if((key==-1)|(key==KEY_NUM2))
    {
       selectedOption--;
       if(selectedOption<0){selectedOption=4;}
    }
    else if((key==-2)|(key==KEY_NUM8))
    {
       selectedOption++;
       if(selectedOption>4){selectedOption=0;}
    }

   
   String[] menuOptions = {"L\u01b0u la\u0323i","L\u01b0u ta\u0323i th\u01b0 mu\u0323c","L\u01b0u ph\u00e2\u0300n \u0111\u01b0\u01a1\u0323c cho\u0323n","Tu\u0300y cho\u0323n","Thoa\u0301t"};
    int offsetY = 2;

    for (int i = 0; i < 5; i++)
    {
      bufferGraphics.setColor(0xFFFFFF);
      drawShadowedText(menuOptions[i], 2, offsetY, Graphics.TOP | Graphics.LEFT);
      
      if (selectedOption == i)
      {
        // The highlighted option is redrawn in black on a white bar, over its shadowed white text.
        bufferGraphics.fillRect(2, offsetY, getWidth() - 4, textLineHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.drawString(menuOptions[i], 2, offsetY, Graphics.TOP | Graphics.LEFT);
      }
      
      offsetY += textLineHeight;
    }

     bufferGraphics.setColor(0xFF0000);
     bufferGraphics.drawString("" + midlet.name, 2, textLineHeight * 5, Graphics.TOP | Graphics.LEFT);
    bufferGraphics.drawString("Ki\u0301ch th\u01b0\u01a1\u0301c:" + data.length+" Byte", 2, textLineHeight * 6, Graphics.TOP | Graphics.LEFT);
	// Asks for a garbage collection before the used and free memory figures are read.
	Runtime.getRuntime().gc();
	bufferGraphics.drawString("\u0110a\u0303 du\u0300ng: "+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()), 2, textLineHeight * 8, Graphics.TOP | Graphics.LEFT);
	bufferGraphics.drawString("Co\u0300n tr\u00f4\u0301ng/T\u00f4\u0309ng s\u00f4\u0301:", 2, textLineHeight *9, Graphics.TOP | Graphics.LEFT);
	bufferGraphics.drawString(""+Runtime.getRuntime().freeMemory()+"/"+Runtime.getRuntime().totalMemory(), 2, textLineHeight *10, Graphics.TOP | Graphics.LEFT);
		
    bufferGraphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
  
        if((key==-5)|(key==KEY_NUM5))
        {
         
         if(selectedOption==0)
         {
		 	
      if (midlet.name!="")
      {
        String message = "\u0110a\u0303 l\u01b0u xong!";
        // An existing file is deleted before writing; the message changes only when writeFile
        // returns false.
        if (FileStore.fileExists(midlet.path + midlet.name) && FileStore.deleteFile(midlet.path + midlet.name))
          message = "\u0110a\u0303 l\u01b0u xong!";
        if (!FileStore.writeFile(midlet.path + midlet.name, data))
          message = "Kh\u00f4ng tha\u0300nh c\u00f4ng!";
        showMessage(message,0xFF0000);
      }
	 
        
      }
      else if(selectedOption==1)
     {
		 
		 if(midlet.name!=""){
         midlet.inputBox = new TextBox("T\u00ean m\u01a1\u0301i",""+midlet.name, 30, TextField.ANY);
      midlet.inputBox.addCommand(midlet.saveCommand);
        midlet.inputBox.addCommand(midlet.backCommand);
        midlet.inputBox.setCommandListener(midlet);
        
        // The name box takes over the display, with the midlet as its command listener.
        pellarel_2.disp.setCurrent(midlet.inputBox);
		 }
	 
        
      }
      else if(selectedOption==2)
     {           // Сохранить вырезанное
	     try
      {
        if(clipboard!=null)
        {
          String message = "\u0110a\u0303 l\u01b0u xong!";
          // The clipboard is written beside the open file, under the same name with "Lambkpro_" in
          // front.
          if (FileStore.fileExists(midlet.path + "Lambkpro_" + midlet.name) && FileStore.deleteFile(midlet.path + "Lambkpro_" + midlet.name))
	      message = "\u0110a\u0303 l\u01b0u xong!";
          if (!FileStore.writeFile(midlet.path + "Lambkpro_" + midlet.name, clipboard))
	      message = "Kh\u00f4ng tha\u0300nh c\u00f4ng!";
	      showMessage(message,0xFF0000);
        }
        else
        {
	     showMessage("B\u00f4\u0323 \u0111\u00ea\u0323m tr\u00f4\u0301ng!",0xFF0000);
        }
      
      }
      catch (Exception e){}
      }
      else if(selectedOption==3)
      {
         viewing=true;
       inMenu=false;  
	  
       lastDrawnRow = -1;
	  // Returns to the viewer; the redraw happens on the next view key, since lastDrawnRow is -1.
	  midlet.Sprav("n");
      } 
      else if(selectedOption==4){quit();}
         }
  

  }
 


  /**
   * Draws a box in the given colour with white text, centred in the clip area and sized to the
   * message in the current font; lastDrawnRow is set to -1, so the next view key redraws the full
   * screen, without the box.
   */
  public final void showMessage(String message,int color)
  {
    Font font = bufferGraphics.getFont();
    bufferGraphics.setColor(color);
    bufferGraphics.fillRect(
    bufferGraphics.getClipWidth() / 2 - font.stringWidth(message) / 2, 
    bufferGraphics.getClipHeight() / 2 - font.getHeight() / 2, 
    font.stringWidth(message), 
    font.getHeight());
    bufferGraphics.setColor(0xFFFFFF);
    bufferGraphics.drawString(message, 
    bufferGraphics.getClipWidth() / 2 - font.stringWidth(message) / 2, 
    bufferGraphics.getClipHeight() / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
      lastDrawnRow = -1;
   
  }

  private void fillBackground(int color)
  {
    bufferGraphics.setColor(color);
    bufferGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
  }
  
  
 
  
  private void quit()
  {
    try
    {
      // Exceptions from destroyApp are ignored, so notifyDestroyed still runs.
      midlet.destroyApp(true);
    }
    catch (Exception e) {}
    midlet.notifyDestroyed();
  }

/**
 * A held key repeats the same handling as a single press.
 */
public final void keyRepeated(int keyCode)
  {
    processKey(keyCode);
  }

  public final void keyPressed(int keyCode)
  {
    processKey(keyCode);
  }
 

  private void processKey(int keyCode)
  {
	  
	  
     // gameAction and keyName are stored in static fields before dispatch, because handleViewKey
     // reads keyName; a failed lookup stores -999 or "".
     try{gameAction = getGameAction(keyCode);}catch(Exception e){gameAction=-999;}
     try{keyName=getKeyName(keyCode);}catch(Exception e){keyName="";}
	
	
  
	
	
   // Key -6 toggles between viewer and options menu, unless suppressSoftKey is set. The same key
   // then still falls through to the dispatch below: handleMenuKey with -6 only draws the menu,
   // and handleViewKey with -6 only redraws the data.
   if (!suppressSoftKey && keyCode == -6)
    {
      if (viewing)
      {
	    inMenu = true;
        viewing = false;
        handleMenuKey(0,"");
      }
      else if (inMenu)
      {
        viewing = true;
        inMenu = false;
        lastDrawnRow = -1;
        setFontAndLayout(viewMode, fontStyle, fontSize);
      }
    }
   
    // The checks run in this order, so the clipboard menu takes keys before browser, viewer and
    // options menu.
    if (menuOpen)
   {
 
       showClipboardMenu(keyCode);
     }
    
  else if (browsing) 
    {
     
      handleBrowseKey(keyCode);
    } 
	
	else if (viewing) {
		handleViewKey(keyCode);
	}

	else if (inMenu)  
	{
		handleMenuKey(keyCode,keyName);
	} 			

      
    
    repaint();
  }

  /**
   * Only copies the buffer; every handler draws into bufferGraphics before repaint.
   */
  public final void paint(Graphics canvasGraphics)
  {
    canvasGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Sets the font and derives cell sizes, bytesPerRow, hexX and screenRows. In hex or decimal
   * mode, bytesPerRow starts at half of the number cells that fit and is then raised by one. E.g.
   * width 240, charWidth 12 and glyphWidth 6: 239/12 = 19, /2 = 9, then 10 per row with hexX 120.
   * In mode 2, hexX -2 puts characters at x 0.
   */
  public final void setFontAndLayout(int mode, int style, int size)
  {
    screenRows = 0;
    bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, style, size));
    
    
    String sample = "4D";
    if (size == Font.SIZE_SMALL) sample = "4D";
    // Decimal cells are measured with three digits, hex cells with two.
    if (mode == 1) sample = "255";
    Font currentFont = bufferGraphics.getFont();
    charHeight = currentFont.getHeight();
    charWidth = currentFont.stringWidth(sample);
    glyphWidth = currentFont.stringWidth("W");
    bytesPerRow = getWidth() - 1; 
    
    
    if (viewMode == 2)
    {
      charWidth = glyphWidth;
      bytesPerRow = bytesPerRow / charWidth; 
      hexX = -2;
    }
    else
    {
      bytesPerRow = bytesPerRow / charWidth;
      bytesPerRow = bytesPerRow / 2;
      do
      {
        hexX = (charWidth) * bytesPerRow; 
        ++bytesPerRow;
      }
      while (getWidth() <= hexX+2 + bytesPerRow * glyphWidth);
      hexX = (charWidth) * bytesPerRow;
    }
   
    screenRows = getHeight() / charHeight; 
  
    lastDrawnRow = -1;
  
    // When the data spans more than one screen, the top row is moved to the cursor's row.
    if (data.length > (screenRows*bytesPerRow))
    {
      topRow = cursor / bytesPerRow;
    }
  }

  /**
   * Draws the text in black one pixel down and right, then in the caller's colour on top, and
   * leaves that colour set.
   */
  private void drawShadowedText(String text, int x, int y, int anchor)
  {
    int originalColor = bufferGraphics.getColor();
    bufferGraphics.setColor(0);
    bufferGraphics.drawString(text, x + 1, y + 1, anchor);
    bufferGraphics.setColor(originalColor);
    bufferGraphics.drawString(text, x, y, anchor);
  }

 
 
  /**
   * Shows the six-icon menu used in selection mode; it clears viewing and sets menuOpen, so
   * processKey routes keys here. Left and right wrap menuIndex over 0..5. On select, the chosen
   * action runs on the |selectionDelta| bytes that start at the lower end. Every action except
   * index 4 then closes the menu, ends selection mode and redraws the view.
   */
  private void showClipboardMenu(int key)
  {
    menuOpen = true;
    viewing = false;
    
       String[] menuItems = {
      "Cut", 
      "Copy", 
      "Paste", 
      "Delete", 
      "+\u0411\u0443\u0444\u0435\u0440", 
      "Edit"
    };
    int absDelta = Math.abs(selectionDelta);
    
     if((key==-3)|(key==KEY_NUM4))
    {
      menuIndex--;
      if(menuIndex<0){menuIndex=5;}
    }
    if((key==-4)|(key==KEY_NUM6))
    {
      menuIndex++;
      if(menuIndex>5){menuIndex=0;}
    }
    
   
    // The bar sits 18 px above the status line; its 108 px width holds six 16 px icons with 2 px
    // gaps.
    int menuY = getHeight() - Initializer.textHeight-18;
    bufferGraphics.setColor(0xFFFFFF);
    bufferGraphics.fillRect(0, menuY-9, 108, 9+16+2);
        
    for (int i = 0; i < 6; i++)
    {
      IconDrawer.drawIcon(bufferGraphics, i, (i*(16+2))+1, menuY+1);
       if(menuIndex==i)
       {
         bufferGraphics.setColor(0xFFFFFF);
         bufferGraphics.fillRect((i*(16+2))-1, menuY-1, 16, 19);
         bufferGraphics.setColor(0x0000FF);
         bufferGraphics.drawRect((i*(16+2)), menuY-1, 16, 18);
        
          // The highlighted icon is redrawn one pixel higher inside a blue frame.
          IconDrawer.drawIcon(bufferGraphics, i, (i*(16+2))+1, menuY);
       }
       
    }
   
    Initializer.drawText(bufferGraphics, menuItems[menuIndex], 3, menuY-8);
    
    if ((key==KEY_NUM5)|(key==-5))
    {
      if ((menuIndex == 0) & (absDelta > 0))
      {
        clipboard = new byte[absDelta];
        // With the cursor after the anchor, the cursor moves to the anchor, so copying always
        // starts at the lower end; e.g. anchor 10 and cursor 14 copy data[10..13].
        if (selectionDelta > 0) cursor = selectionAnchor;
        try
        {
          for (int i = cursor; i < (clipboard.length + cursor); i++)
          {
            clipboard[i - cursor] = data[i];
          }
        }
        catch (Exception e)
        {
          System.out.println("virezatj " + e);
        }
        // After the cut, the selection is emptied and anchored at the cut position.
        midlet.udalitj(cursor, absDelta);
        selectionDelta = 0;
        selectionAnchor = cursor;
      } 
      
     
      if ((menuIndex == 1) & (absDelta > 0))
      {
        clipboard = new byte[absDelta];
        if (selectionDelta > 0) cursor = selectionAnchor;
        try
        {
          for (int i = cursor; i < (clipboard.length + cursor); i++)
          {
            clipboard[i - cursor] = data[i];
          }
        }
        catch (Exception e)
        {
          System.out.println("kopirovatj " +e);
        }
        selectionAnchor = cursor;
      } 
      

      if (menuIndex == 2)
      {
        // Pastes over the selected bytes when there is a selection, or at the cursor with length 0
        // otherwise.
        if (selectionDelta > 0) cursor = selectionAnchor;
        if (selectionDelta != 0)
        {
          try
          {
            midlet.zamenitj(cursor, absDelta, clipboard);
          }
          catch (Exception e)
          {
            System.out.println("vstavitj1 " +e);
          }
        }
        else
        {
          try
          {
            midlet.zamenitj(cursor, 0, clipboard);
          }
          catch (Exception e)
          {
            System.out.println("vstavitj2 " +e);
          }
        }
        selectionAnchor = cursor;
      } 
      
     
      if ((menuIndex == 3) & (absDelta > 0))
      {
        if (selectionDelta > 0) cursor = selectionAnchor;
        midlet.udalitj(cursor, absDelta);
        selectionDelta = 0;
        selectionAnchor = cursor;
      } 
      
      // Appends the selected bytes to an existing clipboard; e.g. 3 clipboard bytes plus a 2-byte
      // selection give 5. It returns early, so the menu and selection mode stay open.
      if ((menuIndex == 4) & (absDelta > 0) & (clipboard != null))
      {
        System.out.println("Cache ");
        byte[] selected = new byte[absDelta];
        if (selectionDelta > 0) cursor = selectionAnchor;
        for (int i = cursor; i < (selected.length + cursor); i++)
        {
          selected[i - cursor] = data[i];
        }
        byte[] newbuf = new byte[clipboard.length + selected.length];
        try
        {
          int next = 0;
          for (int i = 0; i < newbuf.length; i++)
          {
            if (i < clipboard.length)
            { 
              newbuf[i] = clipboard[i];
            }
            else
            {
              newbuf[i] = selected[next];
              next++;
            }
          }
        }
        catch (Exception e)
        {
          System.out.println("buf1 " +e);
        }
        clipboard = newbuf; 
        selectionAnchor = cursor;
        return;
      } 
      // Also reached when an action's condition failed, e.g. Cut with an empty selection.
      menuOpen = false;
      viewing = true;
      selecting = false;
      setFontAndLayout(viewMode, fontStyle, fontSize);
      lastDrawnRow = -1;
      handleViewKey(0); 
    }
      
    

  }
/**
 * Moves through the browser and redraws the list. selectedRowY and rowIndex come from the previous
 * draw and decide when to scroll. Up and down wrap. Select pushes the entry's path, listing a
 * directory or loading a file. Back pops one level, and leaving past the top switches to the
 * viewer.
 */
public final void handleBrowseKey(int key)
  {
    lastDrawnRow = 0;
    if((key==-1)|(key==KEY_NUM2))
    {
       selections[depth]--;
       if (selections[depth] < 0)
       {
        // Wrapping to the last entry scrolls so the last page shows; e.g. 30 entries with listRows
        // 22 give selection 29 and offset 7, showing 7 to 29.
        selections[depth] = entries.length - 1;
        scrollOffsets[depth] = (entries.length - 1) - listRows;
      }
      // Scrolls up one row only while the highlight is in the upper half of the screen.
      if ((selectedRowY < getHeight() / 2) & (rowIndex - listRows != 1))
      {
        scrollOffsets[depth] = scrollOffsets[depth] - 1;
      }
      if (scrollOffsets[depth] < 0) scrollOffsets[depth] = 0;
    }
    else if((key==-2)|(key==KEY_NUM8))
    {
      selections[depth]++;
      if (selections[depth] > entries.length - 1)
      {
        selections[depth] = 0;
        scrollOffsets[depth] = 0;
      }
      // Scrolls down one row once the highlight is below the middle of the screen.
      if ((selectedRowY > (getHeight() / 2)) & rowIndex < entries.length)
      { 
	scrollOffsets[depth] = scrollOffsets[depth] + 1;
      }
     
    }
    else if(((key==-5)|(key==KEY_NUM5)) & entries.length > 0)
    {
      headerDirty = true;
      depth++;
      pathStack[depth] = pathStack[depth - 1] + entries[selections[depth - 1]];
      // Entries without a trailing '/' are treated as files. The path is kept in selectedPath, and
      // depth is restored so pathStack[depth] names the file's directory.
      if (pathStack[depth].charAt(pathStack[depth].length()-1) != '/')
      {
        selectedPath = pathStack[depth];
        depth--;
        loadSelectedPath();
        return;
      }
      entries = FileStore.listDirectory(pathStack[depth], true);
    }
    else if((key==-3)|(key==KEY_NUM4)|(key==-11))
    {
      headerDirty = true;
      // The level being left is reset, so returning to it starts at its first entry.
      scrollOffsets[depth] = 0;
      selections[depth] = 0;
      depth--;
      
      // Backing out of the top level leaves the browser for the viewer with the data already
      // loaded.
      if (depth == -1)
      {
        depth = 0;
        browsing = false;
        viewing = true;
        lastDrawnRow = -1;
      }
			
      if (depth == 0)
      {
		entries = FileStore.listRoots();
     }
      else
      {
	 	 entries = FileStore.listDirectory(pathStack[depth], true);
      }
    }

     bufferGraphics.setColor(0x1FFF1F);//background
	 bufferGraphics.fillRect(0, headerHeight, getWidth(), getHeight());
    
    // The header is redrawn only when the path changed, and only that strip is repainted here.
    if (headerDirty)
    {
      bufferGraphics.setFont(headerFont);
	  bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      bufferGraphics.setColor(0x808080);
      bufferGraphics.fillRect(0, 0, getWidth(), headerFont.getHeight());
      bufferGraphics.setColor(0x1FFF1F);
      bufferGraphics.drawString("/" + pathStack[depth] + " ", getWidth() - 1, 1, Graphics.TOP | Graphics.RIGHT);
      repaint(0, 0, getWidth(), headerHeight);
      headerDirty = false;
     bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, fontStyle, fontSize));
    }
	
    drawY = headerHeight;
    lastRowIndex = listRows;
    // At most listRows+1 rows are drawn, or fewer when the list is shorter.
    if (lastRowIndex > (entries.length - 1)) lastRowIndex = entries.length - 1;
    for (rowIndex = scrollOffsets[depth]; rowIndex <= lastRowIndex + scrollOffsets[depth]; rowIndex++)
    {
      bufferGraphics.setFont(itemFont);
      bufferGraphics.setColor(0x0500FF);//files
	  bufferGraphics.drawString(""+entries[rowIndex], 2, drawY, Graphics.TOP | Graphics.LEFT);
		if(rowIndex == selections[depth])
        {
            try
          {
             // Scrollbar position is proportional to the selected index; a list of one entry
             // divides by zero and gets 0.
             thumbY=( (getHeight()-headerHeight) *(rowIndex) ) / (entries.length-1);
          }catch(Exception e)
          {
            thumbY=0;
          }
          selectedRowY = drawY;
          bufferGraphics.setColor(0xFFFF00);
          bufferGraphics.fillRect(0, drawY, getWidth(), titleLineHeight);
          bufferGraphics.setColor(0x0000FF);
          bufferGraphics.fillRect(1, drawY+1, getWidth()-3, titleLineHeight - 2);
          bufferGraphics.setColor(0xFFFFFF);
          bufferGraphics.drawString(""+entries[rowIndex], 2, drawY, Graphics.TOP | Graphics.LEFT);
          // The selected row is taller (titleLineHeight), so every following row moves down by the
          // difference.
          drawY += (titleLineHeight - lineHeight);
        }
      drawY += lineHeight;
    
    }
	bufferGraphics.setColor(0x0000FF);//scroller
    bufferGraphics.drawLine(getWidth() - 1, headerHeight, getWidth() - 1, getHeight());
    bufferGraphics.fillRect(getWidth() - 2, headerHeight+thumbY, 2, 4);
  
  }

 /**
  * Splits selectedPath into midlet.path, the current directory, and midlet.name, the rest; e.g.
  * "dir/sub/" and "dir/sub/a.bin" give name "a.bin". It then reads the file into data and switches
  * to viewing. A name ending in "dis" goes to DisassemblyLoader; any other is drawn at once from
  * byte 0.
  */
 private void loadSelectedPath()
  {
		
	    cursor = 0;
    	topRow = 0;
    	lastDrawnRow = -1;
	    midlet.path = pathStack[depth];
        midlet.name = "";
      
        for (int i = (midlet.path).length(); i < selectedPath.length(); i++)
        {
          midlet.name += selectedPath.charAt(i);
        }
        data = FileStore.readFile(selectedPath);
        browsing = false;
      	viewing = true;
      	lastDrawnRow = -1; 
        if(midlet.name.endsWith("dis"))
		{
			new DisassemblyLoader(midlet.path+midlet.name,this);
		}
		else
		{
	        handleViewKey(0);
	    }
    
  }

}

package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A VisDocument recalculates the visible view of a document and displays it.
 * <p>
 * The VisDocument is based on a list of Box objects. These Boxes have
 * the information to draw themselves. The VisDocument is responsible for
 * taking the list of Boxes and adjust their locations to form a visible
 * view of the document.<p>
 *
 * This is done by the method <code>layoutBoxes()</code>, which will iterate
 * the Box list and set the location of the Boxes.<p>
 * 
 * While layouting, <code>layoutBoxes</code> builds a Vector called <code>
 * controlPoints</code> which holds an entry every 100 pixels to enable
 * random access to the Boxes. It is looked up by <code>findFirstVisBox</code>.
 *
 * @see Document
 * @see Box
 */
class VisDocument implements Runnable{

		private int visWidth;		// current visWidth of the window
		private int startWidth;		// initial document width
		private int numBoxes;   	// number of boxes layouted
		private int newStartWidth;  // new startWidth (while layouting)
		private int newVisWidth;	// new visWidth (while layouting)
		private Box firstBox;		// first box to layout
		private Box newFirstBox;	// new first box to layout (while layouting)
		private Vector controlPoints=new Vector();	// control points
							                     	// see VisControlPoint
		private Thread layoutThread; // Thread layouting the boxes
		private DocumentFrame observer; // DocumentFrame object or null
		private int marginWidth;  // boarder between document and window (left+right)
		private int marginHeight; // boarder between document and window (top+bottom)
		private Dimension docNormalSize; // document size within the normal window 
		private Dimension docMinSize; // document size within a collapsed window
		private static boolean flagFullLayout=true;

		/**
		 * default constructor initializes objects
		 * @see Dimension
		 */
        VisDocument(){
                observer=null;
        		docNormalSize=new Dimension(0,0);
                docMinSize=null;
        }
        /**
         * constructor setting margin, observer object and starting layout thread
         */
        VisDocument(DocumentFrame o,int w, int h){
        	this();
        	marginWidth=w;marginHeight=h;
        	observer=o;
            layoutThread = new Thread(this,"visdoc");
            layoutThread.setPriority(Thread.NORM_PRIORITY); 
            layoutThread.start();
        }

 	    /**
 	     * stops the running layoutThread
 	     * 
 	     */
 		void stopThread(){
 		    if (layoutThread != null) {
 		    		// Both flags are set so the thread leaves its wait loop and any running
 		    		// layoutBoxes or getNextBox wait, and notify wakes it if it is asleep.
 		    		stop_flag = true;	
 		    		start_flag = true;
 					synchronized(this) {
                        notify();
 					}
 					try {
	                    layoutThread.join();
 					} catch (Exception e) {
 						System.out.println(e);
				}
                layoutThread = null;
            }
 		}
 	    /**
 	     * starts the layouting and repaints the documentFrame
         *
         * <br>called by DocumentFrame component
 	     * 
 	     * @param   b     new firstBox object to layout
 	     * @param   numBoxes     number of boxes in list
 	     * @param   w     visWidth of document
 	     * @param   startWidth initial width of the document   
 	     */
		
		void doLayout(Box b ,int numBoxes,int w, int startWidth) { 
        	 // Three shortcuts skip a real layout. No boxes: only repaint. Same width and box
        	 // count with no full layout requested: only repaint. Width 0 with a cached minimum
        	 // size: reuse that size.
        	 if (numBoxes==0) {
	        	if(observer!=null) observer.finalDocumentDimension(false); // repaint, but don't wait
	        	return;
        	} else if (w==visWidth&&numBoxes==this.numBoxes&&!flagFullLayout) {
	        	if(observer!=null) observer.finalDocumentDimension(false); // repaint, but don't wait
	        	return;
        	} else if(w==0&&numBoxes==this.numBoxes&&docMinSize!=null&&!flagFullLayout) {
	        	visWidth=w;
	        	docNormalSize=new Dimension(docMinSize);
	        	return;
        	} 
        	this.newFirstBox = b;
        	newVisWidth = w;
        	newStartWidth = startWidth;
			// With a layout thread, the new values are only staged. Setting start_flag also aborts
			// a pass still running for the old values. Without a thread, the layout runs
			// synchronously in the caller.
			if (observer != null && layoutThread != null) {
	        	start_flag = true;
				observer.firstDocumentDimension();
				// wake up the rendering thread.
				synchronized(this) {
                    notify();
				}
        	}else {
        	  firstBox=newFirstBox;
              visWidth=newVisWidth;
              this.startWidth=newStartWidth; 
              layoutBoxes();	
	        }
		}
		
		private boolean start_flag=false;
		private boolean stop_flag=false;
		
		/**
		 * this loops contains the layout thread
		 *        <p>starts layouting the document.
		 */
        public void run() {
            // Layout thread loop. A request that arrives while layoutBoxes runs sets start_flag,
            // which ends that pass, so the next pass starts at once without waiting.
            while (!stop_flag) {
                // The flags are tested holding the lock that doLayout and stopThread notify under, so
                // no request is lost.
                synchronized(this) {
                    while (!start_flag && ! stop_flag) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
                }
        	    // Takes over the values staged by doLayout only here, so a running pass never sees
        	    // them change halfway.
        	    firstBox=newFirstBox;
    		 	visWidth=newVisWidth;  
    		 	startWidth= newStartWidth;
        	    // Must be cleared before layoutBoxes, because layoutBoxes stops as soon as it sees
        	    // start_flag set.
        	    start_flag=false;
            	layoutBoxes();
            }
        }

        /**
         * retrieve next Box, waiting for the parser if the list is not complete yet
         * 
         * @param   box current box to retrieve the next box from
         * @return	next Box
         */
        private Box getNextBox(Box box) {
           Box next=null;
        	 if(box.getNext()==null) {
        	    // get next sub-structure from document
        	    if(observer==null) return null; // no documentFrame - just return
          	    // if the next box is not there yet, block on the document
          	    // and wait until it's loaded
          	    synchronized(this) {
          	      if (!observer.isParsingDone() && !start_flag && !stop_flag) {
					   try {
					  	  wait();
					   } catch (InterruptedException e) {
                      }
				   }
				 }	
        		next=box.getNext();
        	} else next=box.getNext();
        	return next;
		}
        /** 
         * Layout the Boxes, i.e. place them properly next to each other.
         *  
         * Layout the list of Box objects, i.e. adjust their location.
         *  This is the core method of this class.
         */
		private void layoutBoxes() {
			int j;
			controlPoints.removeAllElements();
			Dimension d;
			int align = 1;	// 1 = left, 2 = center, 3 = right

			int bottom = 0;
			int baseline = 0;
			int lineWidth = 0;

			int docWidth = startWidth;
			int docHeight = marginHeight;
			int y=marginHeight;

			int indent = 0;	
			int left = 0;	
			int right = 0;	
			int leftY = 0;
			int rightY = 0;

			Box box = firstBox;

			Box breakBox = null;
			int breakWidth = 0;
			int availWidth;

			Box lineStart = box;	// first box of the current line
			numBoxes = 0;

			while ( box != null && !start_flag && !stop_flag) {
			    // The break candidate is the latest breakable box, or the first box after a line
			    // break if no candidate exists yet. breakWidth is the line width before it, so the
			    // line can be cut there.
			    if ( lineStart!=box &&
				         ( box.isBreakable() || 
				    		( breakBox==null && lineStart instanceof BoxLineBreak ) 
				    	) 
				    ) {
					    breakBox = box;
			            breakWidth = lineWidth;
			        }

			    if ( y >= leftY ) 
			        left = 0;
			    if ( y >= rightY ) 
			        right = 0;
			    
			    // Width left for the current line between left and right floats, indent and both
			    // margins.
			    availWidth = visWidth - left - right - indent - marginWidth*2;

			               // no space left beside the floating boxes:
			               // take lowest from left,right or the actual position
			              // as new "current" position

			    if ( availWidth<=0 &&
			         ( leftY>y ||  rightY>y ) ) {
			    	int newY = y;
			        if ( leftY > newY ) 
			            newY = leftY;
			        if ( rightY > newY ) 
			            newY = rightY;
			        y = newY;
			        availWidth = visWidth - indent - marginWidth*2;
			        left = right = 0;
			    }

			    box.layout(availWidth,lineStart==box);
			    d = box.size();
			    int altAttr = box.getAttrib();

			    // The line is full or explicitly broken. Boxes from lineStart up to breakBox are
			    // placed, and the boxes after breakBox carry over into the next line.
			    if ( lineWidth > 0 && breakBox != null &&
			         ( (box instanceof BoxLineBreak) || (lineWidth+d.width) > availWidth ) ) {
			    	
			        Box lineBox;

			        int startX = left+indent+marginWidth;
			        // Example: availWidth 500, breakWidth 300, centered: startX moves 100 right;
			        // right aligned: 200.
			        if ( breakWidth<availWidth ) {
			            if ( align == 2 ) {
			            	startX += (availWidth-breakWidth)/2;
					        } else if ( align == 3 ) {
			                startX += availWidth-breakWidth;
					        }
			        	}

			        int boxX = startX;
			        for ( lineBox=lineStart; lineBox!=breakBox&&lineBox!=null; lineBox=lineBox.getNext() ) {
			            // Aligns every box on the common baseline of the line.
			            lineBox.move(boxX,y+baseline-lineBox.getBaseLine());
			            boxX+=lineBox.size().width;  // better would by lineBox maxX()
			        }
				            
			        y+=bottom;
			        if ( y > docHeight ) 
			            docHeight = y;
			        // Keeps the width of the boxes between breakBox and the current box, since
			        // they open the new line.
			        lineWidth-=breakWidth;
			            
			        baseline = 0;
			        bottom = 0;
			            
			        lineStart=breakBox;
			        // breakBox now starts a line, so it is laid out again with that flag set.
			        breakBox.layout(availWidth,true);
			        breakBox = null;

			        if ( y >= leftY ) 
			            left = 0;
			        if ( y >= rightY ) 
			            right = 0;
			        if ( visWidth - left - right - indent - marginWidth*2<=0  && 
			             ( leftY>y || rightY>y ) ) {
			    	    int newY = y;
			            if ( leftY > newY ) 
			                newY = leftY;
			            if ( rightY > newY ) 
			                newY = rightY;
			            y = newY;
			            availWidth = visWidth - indent - marginWidth*2;
			            left = right = 0;
				                
				    }	    

			        d = box.size();
			    }

			    // Boxes that are placed at once (cases 11, 4 and 5) leave this block via "break
			    // placed" and add nothing to the current line's width, baseline or bottom.
			    placed: {
			    switch ( altAttr ) {
			    case 1: // align left
                    align = 1;
			        break;
			    case 2: // align center
                    align = 2;
			        break;
			    case 3: // align right
                    align = 3;
			        break;
			    case 9: // indent start
                    // Each indent level is 40 pixels. The box is laid out again for the narrower
                    // width.
                    indent+=40;
			        box.layout(visWidth - left - right - indent - marginWidth*2,lineStart==box);
			        d = box.size();
			        break;
			    case 10: // indent end
                    indent-=40;
			        box.layout(visWidth - left - right - indent - marginWidth*2,lineStart==box);
			        d = box.size();
			        break;
			    case 11: // placed right aligned at the indent
			        if ( indent > 0 ) {
			            // Ends the box at the indent. Example: marginWidth 8, left 0, indent 40,
			            // width 20 gives x=28. Results are never left of the margin.
			            int bulletX = marginWidth+left+indent-d.width;
			            if ( bulletX < marginWidth ) 
			                bulletX = marginWidth;
			            box.move(bulletX,y);
			            lineStart = getNextBox(box);
			            breakBox = null;
			            makeControlPoint(box,numBoxes,y+d.height);
			            break placed;
			        }
			        break;
			    case 4: // float left
			        box.move(left+marginWidth,y);
			        // A float that fits takes a column at the left until leftY. A float that
			        // doesn't fit is treated as a full-width block and pushes y down.
			        if ( d.width < visWidth-marginWidth*2-left ) {
			            left+=d.width;
			            leftY=y+d.height;
			            docHeight = leftY;
			        } else {
			            if ( docWidth < d.width ) 
			                docWidth = d.width;
			            y+=d.height;
			            if ( docHeight < y ) 
			                docHeight = y;
				    }
			        lineStart=getNextBox(box);
			        breakBox = null;
			        makeControlPoint(box,numBoxes,y+d.height);
			        break placed;
			    case 5: // float right
			        if ( d.width < visWidth-marginWidth*2 ) {
			            box.move(visWidth-d.width-marginWidth,y);
			            right = d.width;
			            rightY = y+d.height;
			            docHeight = rightY;
			        } else {
			            box.move(marginWidth,y);
			            if ( docWidth < d.width ) 
			                docWidth = d.width;
					     y+=d.height;
					     if ( docHeight < y ) 
			                 docHeight = y;
			        }
			        lineStart=getNextBox(box);
			        breakBox = null;
			        makeControlPoint(box,numBoxes,y+d.height);
			        break placed;
			    case 6: // clear left floats
			        if ( y < leftY ) 
			            y = leftY;
			        break;
			    case 7: // clear right floats
			        if ( y < rightY ) 
			            y = rightY;
			        break;
			    case 8: // clear all floats
			        if ( y < leftY ) 
			            y = leftY;
			        if ( y < rightY ) 
			            y = rightY;
	                break;
			    default:
			        break;
				}
				// if we reached until here the box
				// has not been moved yet
			
			    j = box.getBaseLine()-baseline;
			    if ( j > 0 ) {
			    	baseline+=j;
			        bottom+=j;
			        j = 0;
				}
			    // The box's top stands -j below the line's top, so its bottom is at d.height - j.
			    j = d.height - j;
			    if ( j > bottom ) 
			    	bottom=j; 
			        
			    lineWidth+=d.width;
			    if ( !(box instanceof BoxLineBreak) ) {
			        // Widest line so far, including floats on the left, indent and both margins.
			        j = lineWidth + left + indent + marginWidth*2;
			        if ( docWidth < j ) 
			            docWidth = j;
			    } 
			
			   // Reports growing sizes while laying out; yield lets the painting side run.
			   if(observer!=null) {
                  observer.updateDocumentDimension(docWidth,y);
                  Thread.yield();
			   }
	           makeControlPoint(box, numBoxes, y + d.height);
			    }
				   
			   box = getNextBox(box);
			   numBoxes++;
			}
	
		    // Places the last, unfinished line; lineStart up to the end of the list.
		    if ( lineWidth > 0 ) {
			    int startX = left+indent+marginWidth;
			    availWidth = visWidth - left - right - indent - marginWidth*2;
	            if ( lineWidth < availWidth ) {
			        if ( align == 2 ) {
		            	startX += (availWidth-lineWidth)/2;
		            } else if ( align == 3  ) {
		            	startX += availWidth-lineWidth;
		            }
		        }  
			    int boxX = startX;
			    Box lineBox;
			    for ( lineBox=lineStart; lineBox!=box; lineBox=lineBox.getNext() ) {   
		            lineBox.move(boxX,y+baseline-lineBox.getBaseLine());
		   	        boxX+=lineBox.size().width;  // better would by lineBox maxX()
		  	    }
	    	    int bb = y+bottom;
	    	    if ( bb > docHeight ) docHeight = bb;
	        }
			// results of an interrupted layout are ignored
			if (!start_flag && !stop_flag) {
	            docHeight+=marginHeight;
    	        docNormalSize = new Dimension(docWidth,docHeight);
            	// The size for width 0 is cached for the doLayout shortcut.
            	if(visWidth==0) docMinSize=new Dimension(docNormalSize);
            	if(observer!=null) {
                    observer.finalDocumentDimension(true); // repaint & wait till painted
                    // The listener is notified once and then dropped.
                    if (Document.sParsingListener != null) {
                    		Document.sParsingListener.parsingFinished();
	                    Document.sParsingListener = null;
	                }
				}
	            // flagFullLayout is static, so it is shared by every VisDocument.
	            flagFullLayout=false;
			}
	}

	/**
	 * signifies that forthcoming doLayout() call must actually start a layout
     * at first.<p>
     *
     * called by DocumentFrame component
	 */
	void prepareFullLayout() {
		flagFullLayout=true;
	}
    /**
     * get minimum and maximum values layout values; this is done by
     * layouting the boxes with a visWidth of 0.
     *
     * @param   box     current box to start layout from
     * @return	size of minimal and maximal layout
     */
	Dimension minMaxLayout(Box box) {
		int indent = 0;
		int minWidth = 0;
		int maxWidth = 0;
		int runWidth = 0;
		int lineWidth = 0;
		Dimension d;
		int w;
		while(box!=null) {
			int altAttr = box.getAttrib();
			if (altAttr == 9) {
				indent += 40;
			} else if (altAttr == 10) {
					indent -= 40;
			}
            if ( box instanceof BoxLineBreak) {
            	if (maxWidth < lineWidth + indent ) maxWidth = lineWidth + indent;
                lineWidth=0;
            	if (minWidth < runWidth + indent ) minWidth = runWidth + indent;
             	runWidth = 0;
			} else {
                if (box instanceof BoxTable) {
                	// A table reports its own minimum as width and maximum as height.
                	d=((BoxTable)box).minMaxLayout();
                	lineWidth+=d.height;
                	w=d.width;
                }else {
                	box.layout(0,lineWidth==0);
		         	w = box.size().width;
		         	lineWidth+=w;
                }
			    if(box.isBreakable() ) {
                	if (minWidth < runWidth + indent ) minWidth = runWidth + indent;
                	runWidth=w;
	            } else {	
                	runWidth+=w;
	            }
            }	
        box=box.getNext();
		}
  	 	if (runWidth + indent > minWidth) minWidth = runWidth + indent;
		if (lineWidth + indent > maxWidth) maxWidth  = lineWidth + indent;
		
		return new Dimension(minWidth,maxWidth);
	}

    /**
     * retrieve dimension of document
     */
    synchronized Dimension docSize(){
    	// Returns a copy, so callers can't change the stored size.
    	return new Dimension(docNormalSize);
    }

    /**
     * Make a linear list entry every 100 pixels to enable faster searches.
     */
    private void makeControlPoint(Box b, int idx, int pos) {
    	// Entry k covers layout y=k*100. Example: 2 entries, pos 350: entries 2 and 3 are added,
    	// both pointing to b.
    	int y = controlPoints.size()*100;
    	while(pos > y) {
    	   controlPoints.addElement(new VisControlPoint(b,idx));
    	   y += 100;
    	}
    }
	
    /**
     * finds first box shown in document window
     * 
     * 
     * @param   y position of top clipping border in layout pixel
     * @return	index in previous passed Box starting at y
     */
    private int findFirstVisBox(int y){
         Box lastBox=firstBox;
         int idx=0;
         // Without a control point for y, the search starts from firstBox at index 0.
         int cidx=y/100;
         // The lock keeps a new layout pass from clearing the list between the test and the read.
         synchronized(controlPoints) {
           if(cidx>=0&&cidx<controlPoints.size()) {
             VisControlPoint cp=(VisControlPoint)controlPoints.elementAt(cidx);
             lastBox=cp.getBox();
             idx=cp.getBoxIndex();
           }
         }
         while(lastBox!=null&&lastBox.location().y+lastBox.size().height<=y) {
            lastBox=lastBox.getNext();
            idx++;
         }
         // Callers read firstVisBox right after this call.
         firstVisBox=lastBox; /* remember first visible box */
         return idx;         
         
    }

	private Box firstVisBox;

    /**
     * Find box at real mouse coordinates.
     * 
     * @param x x position in pixels
     * @param y y position in pixels
     * @param sbPos vertical offset subtracted from y for the box lookup
     * @param click if false the nearest box is returned when no box is hit
     * @return returns the actual Box at mouse coordinates x and y 
     */
	private Box findBoxAt(int x,int y,int sbPos,boolean click) {
        int i=findFirstVisBox(y-sbPos);
        Box b=firstVisBox,smallestfit=null,lastBox=null;
        Box lastbelow=firstVisBox;
        int count=0,lastright=0;
        while(b!=null&&i<numBoxes&&lastBox==null) {
            Point p=b.location();
            Dimension d=b.size();
            if(lastright>p.x) { 
                      if(count!=0) break;               // last box already 
                      count=1;
            } 
            if(y>=p.y) {                                 // mouse is below top of box?
               if(y<p.y+d.height) {                      // mouse is above bottom of box?
                  if(smallestfit==null||x>p.x) 		     // no box found or better box
                     smallestfit=b;                        
                  if(x>=p.x&&x<p.x+d.width) {		         // mouse is inside box?
                     lastBox=b;
                  }
               }
               lastbelow=b;
               count=0;
            }
            b=b.getNext();
            i++;
         }
         // For a drag, a miss still returns a box: the last box in the row that starts left of x,
         // or else the last box whose top is at or above y.
         if (lastBox == null && !click ) {
             if (smallestfit != null) {
                lastBox = smallestfit;
             } else {
                lastBox = lastbelow;
             }
         }
		 return lastBox;         
	}

	// mouse position where selection started
	private int startDragX=-1;
	private int startDragY=-1;
	// position of beginning selection in Box 
	private Box prevStartBox;
	// position of end of selection	in Box
	private Box prevEndBox;   
	
	/**
	 * Prepare for possible drag-selection starting at the given box.
	 */
	void setDragStart(Box bStart) {
		Point p=bStart.location();
		// One pixel inside the box, so findBoxAt hits it.
		startDragX=p.x+1;startDragY=p.y+1;
		prevEndBox=bStart;
		prevStartBox=bStart;
	}
	
	/**
	 * finds box at coordinates x,y.
	 * 
	 * called when user click onto document
	 * 
	 * @param   x real mouse position in x
	 * @param   y real mouse position in y
	 * @return Box located at mouse pointer
	 */
	Box mouseClicked(int x,int y) {
	      return mouseClicked(x, y, 0);
	}

	Box mouseClicked(int x,int y, int sbPos){
		/* a click ending a drag of 3 pixels or more is ignored */
		if(startDragX>=0) {
			if(Math.abs(startDragX-x)<3&&Math.abs(startDragY-y)<3) {
			    startDragX=-1;
			} else {
			  startDragX=-1;
			  return null;
			}
	    }
		Box box=findBoxAt(x,y,sbPos,true);
		if(box!=null) {
            Point boxloc=box.location();
            // Boxes receive coordinates relative to their own location.
            return box.mouseClicked(x-boxloc.x,y-boxloc.y);
        }
		return null;
	}
    Box mouseMoved(int x,int y) {
          return mouseMoved(x, y, 0);
    }
	Box mouseMoved(int x,int y, int sbPos) {
		Box b;
		
		startDragX=-1;
		b=findBoxAt(x,y,sbPos,true);
		if(b!=null) {
            Point boxloc=b.location();
            return b.mouseMoved(x-boxloc.x,y-boxloc.y);
        } else {
        	       return null;
        }
	}
    private boolean skip_sel_tables = true;	
    /**
     * Mark selection area when mouse gets dragged - including tables.
     * @param x real mouse position in x
     * @param y real mouse position in y
     */
	void mouseDragged(int x,int y) {
		// Only this overload selects inside tables; the flag is restored afterwards.
		skip_sel_tables = false; // select within tables too
		mouseDragged(x, y, 0);
		skip_sel_tables = true;  // skip tables again
	}
	
	void mouseDragged(int x,int y,int sbPos) {
		Box start,end;
		BoxTable table;

		// The first drag event only records the start point and clears the previous range.
		if(startDragX<0) {
			startDragX=x;startDragY=y; /* Zum Ausblenden merken */
			prevStartBox = prevEndBox = null;
			return;
		}
		if(Math.abs(startDragX-x)<3&&Math.abs(startDragY-y)<3) 
			return;                    /* weniger als 3 Pixel? */
		int startDX = startDragX, startDY = startDragY,
		    endDX = x, 				 endDY = y;
		// Start is always the upper point.
		if (y < startDragY) {
              startDX = x;
              startDY = y ;
              endDX = startDragX;
              endDY = startDragY;
		}
		start=findBoxAt(startDX,startDY,sbPos,false);
		end=findBoxAt(endDX,endDY,sbPos,false);
		if(start==null) return;
		int alS = start.getAttrib();
		int alE = 0;
		if (end != null) alE = end.getAttrib();
		if (alS == 4 || alS == 5 ||
			alE == 4 || alE == 5) {
                    // If dragging on floating last selection state remains
            	return;  
		}
		// If end is not reachable from start in the list, they are swapped so the walk below runs
		// forward.
		if( end!=null && start!=null) {
		    Box tB = start;
		    while(tB != end && tB != null) {
			   tB = tB.getNext();
		    }
			if(tB == null) {
               tB = end;
               end = start;
               start = tB;
		    }
        }
		if(!skip_sel_tables &&start instanceof BoxTable) {
            Box tB = start.getNext();
            while(tB != null && (prevStartBox != null || prevEndBox != null)) {
              if (tB == prevStartBox) {
		    	  prevStartBox = null;			       
              }
              Point p=tB.location();
              if ((end == null && p.y > endDY) || (end != null && tB == end.getNext())) 
                  break;               
		      tB = tB.getNext();
            }
		}
        // Selects from start through end, or up to the first box below the mouse when end is null.
        // Boxes re-selected here are dropped from the old range.
        Box b=start;
        while (b!= null) {
        		Point p=b.location();
        		if ((end == null && p.y > endDY) || (end != null && b == end.getNext())) 
        			break;               
        		if(!skip_sel_tables && b instanceof BoxTable) {
        			table=(BoxTable)b;
        			int mouseTabX=x-b.location().x;
        			int mouseTabY=y-b.location().y;

        			int alB = b.getAttrib();
                    // If dragging on floating table last selection state remains
        			if (alB != 4 && alB != 5) {
        			if(b==start&&b==end) {
        				table.mouseDragged(mouseTabX,mouseTabY);
        			} else {
        				if(b==start) {
        					if(startDX==x&&startDY==y) {
        						// start moved with the mouse
        						if(prevStartBox==null) {
        							table.mouseMoved(-1,-1);   // remove old selection-pos
                    
        							table.selectTo(true);      // max.selection to the right side
        						} else if(prevStartBox!=b) {  // some old selection remained at the start 
        							table.mouseMoved(-1,-1);
        							table.selectTo(true);		
        							table.selectTo(false);
        						}
        						table.mouseDragged(mouseTabX,mouseTabY);
        					} else {
        						// complete area part till end		       	   
        						table.selectTo(true);		
        					}
        				} else if(b==end) {  
        					if(endDX==x&&endDY==y) {
        						// end moved with the mouse
   	                   
        						if(prevEndBox==null) {                 // no old end
        							table.mouseMoved(-1,-1);       // remove old stuff
        							table.selectTo(false);		   // select till the left
    						  } else if(prevEndBox!=b)  {		   // remove any old end selection
    							table.mouseMoved(-1,-1);
    							table.selectTo(false);
    							table.selectTo(true);
    						} 
    						table.mouseDragged(mouseTabX,mouseTabY);
    					} else { 
    							// complete area in end part till from left
    							table.selectTo(false);   
                		}
                	} else if(b==prevStartBox)  { 	// old start needs repection
                		table.selectTo(false);
                	} else if(b==prevEndBox) {		// old end needs repection		
		      	        table.selectTo(true);
                	} else { 
                		b.setSelected(true);
				    }
				}
        			}
               } else { 
                  b.setSelected(true); /* Box markieren */
               }
		       if(b==prevStartBox) prevStartBox=null;
		       if(b==prevEndBox) prevEndBox=null;   	   				   		   				   		 
		       b=b.getNext();
	     }
			 	  					 
        if(end==null && b!=null) end=b;
    	/* remove old start selection if any */

        if(prevStartBox!=null) {
    		// Unselects boxes of the old range before the new start, but only if the old start
    		// precedes it in the list.
    		b = prevStartBox;             // default: unselect next start
			while(b!=null&&b!=start) b=b.getNext();
			if(b==start) {	
			   	b = prevStartBox;             // default: unselect next start
				while(b!=null&&b!=start) {
					   b.setSelected(false); // set to unselected and check next
					   b=b.getNext();
				}
			}
		}

		/* remove old end selection if any */
		if(prevEndBox!=null&&end!=null&&prevEndBox!=end) {
			b=end;
			while(b!=null&&b!=prevEndBox)b=b.getNext();
			if(b==prevEndBox) {
				b=end.getNext();
				Box eb=prevEndBox.getNext();
				while(b!=eb) {
					b.setSelected(false);
			  		b=b.getNext();
	    	    }
		    }
        }
	    prevStartBox=start;
		prevEndBox=end;
	}
	void paint(Graphics g,int clipOffsetX,int clipOffsetY){
		Rectangle r=g.getClipBounds();
		if(r!=null) {
			Point p;
			int i=0,lastX=0;
			
			int xmin=r.x+clipOffsetX;
			int xmax=xmin+r.width;
            int startY=r.y+clipOffsetY;
			int ymax=startY+r.height;
			if(observer==null) {
				i=findFirstVisBox(r.y); 
		    } else { 
		    		i=findFirstVisBox(startY);
		    }
            int nv=0;
		    Box b=firstVisBox;
			g.translate(-clipOffsetX,-clipOffsetY);
			for(;b!=null&&i<numBoxes;b=b.getNext(),i++) {
                       p=b.location();
                       // x going back marks a new line. Painting stops at the second such wrap
                       // without a box above ymax, so one full line below the clip area is the
                       // limit.
                       if(lastX>p.x) {
                       	if(nv!=0) break;		     // already paint last box
                       	nv=1;					    // paint last box in line
                       }   
                       lastX=p.x;
				       if(p.y<ymax) {
					   	nv=0;
					   	if(p.x<xmax&&p.x+b.size().width>xmin) {
						    	if(b instanceof BoxWord) 
							      ((BoxWord)b).paint(g,this);
                            	else {
	                                // Pending text is drawn first, so painting order stays the
	                                // same.
	                                flushString(g);
                                    // Other boxes paint in their own coordinates on a translated
                                    // copy that is disposed afterwards.
                                    Graphics g1=g.create();
                                    g1.translate(p.x,p.y);
					     	        b.paint(g1);
					     	        g1.dispose();
							}
						}
					}
			}      
                flushString(g);
				g.translate(clipOffsetX,clipOffsetY);
		}
	}
	
	private boolean str_underline=false;
	private boolean str_strikeout=false;
	private boolean str_selected=false;
	private Font str_font;
	private Color str_color;
	private int str_x;
	private int str_start_x;
	private int str_y;
	private String str_buf;
	private int fSpaceWidth;
	
	void drawString(Graphics g,String buf,Font f,Color col,int x,int y,int width,boolean underline,boolean strikeout,boolean selected, int cSpaceWidth) {
		// Runs with the same style that continue exactly where the previous one ended are merged
		// into one drawString call.
		if(str_x==x&&str_y==y&&str_buf!=null&&str_underline==underline&&str_strikeout==strikeout
			&&str_selected==selected&&str_font==f&&str_color==col) {
			str_buf+=buf;
		    str_x+=width;   
		} else {
  		    flushString(g);
	        str_start_x=x;str_x=x+width;str_y=y;str_buf=buf;str_font=f;str_color=col;
	        str_underline=underline;str_strikeout=strikeout;str_selected=selected;fSpaceWidth=cSpaceWidth;
		}
	}
	private void flushString(Graphics g) {
		if(str_buf!=null) {
		   g.setFont(str_font);
		   g.setColor(str_color);
		   g.drawString(str_buf,str_start_x,str_y);
		   // Lines start one space width in, 1 pixel below and 4 pixels above the text baseline.
		   if(str_underline) {g.drawLine(str_start_x+fSpaceWidth,str_y+1,str_x,str_y+1);str_underline=false;}
	       if(str_strikeout) {g.drawLine(str_start_x+fSpaceWidth,str_y-4, str_x,str_y-4);str_strikeout=false;}
		   str_buf=null;
		}
	}
}

/*
 * Shows one image from a document as a layout box, loading it from a reference resolved against
 * the document base and registering it with the document. The box is also the image's AWT
 * observer. imageUpdate fills in any width or height not given up front, and layout waits on
 * size_lock, for at most two seconds, for that to happen. activeShow and activeHide switch
 * animation repaints on and off. Clicks resolve to a link through a client-side ImageMap, a
 * server-side "?x,y" query or the plain link, and getLink reads the result afterwards.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Represents an image in the document
 * Options: align, alt, border, height, hspace, width, vspace
 */

class BoxImage extends Box implements ActiveBox, ImageObserver{

	/**
	 * Set by an ERROR or ABORT update or by activeHide. While true, imageUpdate returns false at
	 * once and paint draws an empty 3D frame instead of the image.
	 */
	private volatile boolean imageError = false;
	private volatile boolean doImageAnim = false;
	/**
	 * A value of -1 means unknown. The constructor may pass known sizes, and only the unknown ones
	 * are later filled from the image.
	 */
	private int iwidth = -1;
	private int iheight = -1;
	private int v_space, h_space;
	private int v_align = ALIGN_BOTTOM;
	private String curLink, curTargetFrame;
	private boolean is_map = false;
	private boolean use_map = false;



	/**
	* Construct an image box
	*/

	BoxImage(DocContainer doc, String imgref, int width, int height){

		super(doc);
		iwidth = width;
		iheight = height;

		image = null;
		URL u;
		try{
			// A malformed reference returns with image still null, so the box paints only the
			// placeholder frame.
			u = new URL(doc.getDocumentBase(), imgref);
		}catch(MalformedURLException e){
			return;
		}

		image = new BrowserURLLoader(u).getImage();
		if(image != null)
			doc.registerImage(image);
	}



	/**
	* Callback called by the animation thread.
	* Show and animate the image.
	*/

	public synchronized void activeShow(){

		doImageAnim = true;

		if(image != null){
			// Hiding stops the updates by marking an error; an image that really failed
			// reports its error again to prepareImage.
			imageError = false;
			doc.prepareImage(image, this);
			doc.repaintBox(this);
		}
	}



	/**
	* Stop animating
	*/

	public void activeHide(){

		doImageAnim = false;
		imageError = true;
	}


	/**
	* Interrupt the image
	*/

	public void activeInterrupt(){

		doImageAnim = false;
	}



	/**
	 * Guards the width and height handoff between layout, which waits, and imageUpdate, which
	 * notifies.
	 */
	private Object size_lock = new Object();
	private int somebits_y;
	private Image image;



	/**
	* ImageObserver - called when info about the image is available
	*/

	public synchronized boolean imageUpdate(
		Image img, 
		int flags, 
		int x, 
		int somebits_y,
		int iwidth, 
		int iheight
	){
		if(imageError)
			return false;

		final int IMAGE_ERROR = ERROR | ABORT;
		final int WIDTHHEIGHT = WIDTH | HEIGHT;
		final int ANIM_BITS = SOMEBITS | FRAMEBITS | ALLBITS;

		// Notifying on error wakes a waiting layout early instead of letting it sit out the full
		// timeout.
		if((flags & IMAGE_ERROR) != 0){

			imageError = true;

			synchronized(size_lock){
				size_lock.notify();
			}
		}

		// Only dimensions still negative are copied. Once both are positive, the box is resized
		// and a waiting layout is released.
		if((flags & WIDTHHEIGHT) != 0 && (this.iwidth < 0 || this.iheight < 0)){

			/* get size from image */

			synchronized(size_lock){
			
				if((flags & WIDTH) != 0 && this.iwidth < 0)
					this.iwidth = iwidth;

				if((flags & HEIGHT) != 0 && this.iheight < 0)
					this.iheight = iheight;

				if(this.iwidth > 0 && this.iheight > 0){

					doResize();
					size_lock.notify();
				}

			}
		}
			
		int anim_bits = flags & ANIM_BITS;

		// Partial-scanline updates cause no repaint; only completed frames or the whole image
		// trigger one while animating.
		if(doImageAnim && anim_bits != 0){

			if(anim_bits == SOMEBITS){

				if(somebits_y - this.somebits_y >= 20){
					this.somebits_y = somebits_y;
				}
			}else{
				doc.repaintBox(this);
			}
		}

		// Returning false after ALLBITS, ERROR or ABORT ends observation. An animated image
		// reporting only FRAMEBITS keeps receiving updates.
		if((flags & (ALLBITS | ERROR | ABORT)) != 0)
			return false;
		else
			return true;
	}




	void layout(int availWidth, boolean firstOnLine){

		// getWidth and getHeight return -1 until known and register this box as observer. If the
		// size is still unknown, layout waits up to 2000 ms, and doResize then falls back to the
		// placeholder size.
		if(image != null && !imageError && (iwidth < 0 || iheight < 0)){

			int _iwidth = image.getWidth(this);
			int _iheight = image.getHeight(this);

			/* wait for size */

			synchronized(size_lock){
			
				if(iwidth < 0)
					iwidth = _iwidth;

				if(iheight < 0)
					iheight = _iheight;

				if(iwidth < 0 || iheight < 0){
					try{
						// wait releases size_lock so imageUpdate can enter and notify. An
						// interrupt or timeout simply continues with whatever size is known.
						size_lock.wait(2000);
					}catch(InterruptedException e){}
				}
			}
		}

		doResize();
	}




	void paint(Graphics g){

		if(imageError || image == null){

			g.setColor(color);

			// With unknown size, a 30x30 frame is drawn one pixel inside the 32x32 placeholder
			// box; otherwise the frame outlines the image area.
			if(iwidth < 0 || iheight < 0)
				g.draw3DRect(h_space + 1, v_space + 1, 30, 30, false);
			else
				g.draw3DRect(h_space, v_space, iwidth - 1, iheight - 1, false);

		}else{

			if(backColor != null){

				g.setColor(backColor);
				g.fillRect(0, 0, width, height);

				g.drawImage(image, h_space, v_space, iwidth, iheight, this);

			}else{

				// Without a box background, the image is drawn unfilled when the document has a
				// background image so it shows through transparent pixels. Otherwise those pixels
				// are filled with the document background color.
				if(doc.getBackgroundImage() != null)
					g.drawImage(image, h_space, v_space, iwidth, iheight, this);
				else
					g.drawImage(image, h_space, v_space, iwidth, iheight, doc.getBackground(), this);
			}
		}
	}




	/**
	 * White is checked first and turns to a double-darkened gray, which the black check then
	 * leaves alone; black becomes white.
	 */
	void setColor(Color color){

		/* darken white borders */

		if(color.equals(Color.white))
			color = color.darker().darker();

		/* turn black borders white */

		if(color.equals(Color.black))
			color = Color.white;

		super.setColor(color);
	}




	/**
	 * The box is the image plus spacing on both sides, e.g. a 100x50 image with h_space 4 and
	 * v_space 2 gives 108x54. An unknown size uses 32 pixels in place of the image.
	 */
	private void doResize(){

		if(iwidth < 0 || iheight < 0)
			super.resize(32 + h_space * 2, 32 + v_space * 2);
		else
			super.resize(iwidth + h_space * 2, iheight + v_space * 2);
	}




	void setHSpace(int h_space){

		// The extra pixel is added only if a link is already set, so setLink must be called before
		// this for it to apply.
		this.h_space = h_space;
		if(link != null)
			this.h_space ++;
	}




	void setVSpace(int v_space){

		this.v_space = v_space;
		if(link != null)
			this.v_space ++;
	}



	final static int ALIGN_BOTTOM = 0;
	final static int ALIGN_MIDDLE = 1;
	final static int ALIGN_TOP    = 2;



	void setVAlign(int v_align){

		this.v_align = v_align;
	}




	/**
	 * For example, with height 40: top gives 10, middle gives 20 and bottom gives 40. A
	 * top-aligned box 10 or less high falls through to its full height.
	 */
	int getBaseLine(){

		if(v_align == ALIGN_TOP && height > 10)
			return 10;

		if(v_align == ALIGN_MIDDLE)
			return height / 2;

		return height;
	}




	void setLink(String link, String linkTargetFrame){

		curLink = link;
		curTargetFrame = linkTargetFrame;
		super.setLink(link, linkTargetFrame);
	}




	void setIsMap(boolean is_map){

		this.is_map = is_map;
	}




	void setUseMap(String useMap){

		// The map name becomes the link, keeping the current target frame, and mouseClicked looks
		// the map up by that name.
		this.use_map = true;

		setLink(useMap, linkTargetFrame);
	}




	boolean isImageMap(){

		if(is_map || use_map)
			return true;
		else
			return false;
	}




	Box mouseClicked(int x, int y){

		// The point within the picture, less the spacing.
		x -= h_space;
		// Coordinates become relative to the picture, and the map test below uses the box size
		// minus the spacing as the picture area.
		y -= v_space;
		if(link != null){

			if(use_map){

                        	ImageMap image_map = doc.getImageMap(link);

				if(image_map == null)
					return null;

				if( ! image_map.findLink(x, y, width - h_space * 2, height - v_space * 2) )
					return null;

				curLink = image_map.getLink();
				curTargetFrame = image_map.getLinkTargetFrame();

			}else if(is_map){

				// For example, link "map.cgi" clicked at (12,7) gives "map.cgi?12,7".
				curLink = link + "?" + x + "," + y;
				curTargetFrame = linkTargetFrame;
			}

			// The caller reads the resolved target through getLink and getLinkTargetFrame, which
			// hold the result of the latest click or move.
			return this;

		}else
			return null;
	}
	
	Box mouseMoved(int x, int y){
		// Hovering runs the same resolution, so moves also overwrite curLink and curTargetFrame.
		return mouseClicked(x, y);
	}

	String getLink(){
		return curLink;
	}
	String getLinkTargetFrame(){
		return curTargetFrame;
	}
}

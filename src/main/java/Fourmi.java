/*
 * Runs a box-pushing puzzle as an applet. init loads locale text, images and the level list; key
 * and mouse events then drive moves on a copy of the current level. Clicks and the direction keys
 * go through playMove into fpush, which moves the ant one tile, pushes a box, or walks step by
 * step along a row or column, and advances to the next level once every box sits on a goal. update
 * repaints into an off-screen buffer, picking the title, board or idle screen from isFirst and
 * isPlaying. Cell codes come from FourmiLevel: 0 floor, 1 ant, 2 wall, 3 goal, 4 box, 5 box on
 * goal, 6 ant on goal.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;

public class Fourmi extends Applet implements KeyListener, MouseListener {

	private static String version="v1.1";
	
	private URL codeBase;
	private MediaTracker mediaTracker;
	
	/**
	 * Click area of the footer link, rebuilt by every update call; mouseClicked tests it before
	 * the board.
	 */
	private Rectangle linkInterjeux;
	ResourceBundle bundle;
	String text; // work text

	private Image bufImg; // buffer
	private Graphics bufG; // buffer graphics
	private static Random rnd=new Random();

	private Image imgBackground; // background game image
	private Image imgBackFirst;
	private Image imgTitle;
	private Image imgDecor[];
	private Image[] imgFourmi;
	/**
	 * Index of the last loaded level; readLevels sets it to levels.size()-1, so it is -1 when no
	 * level was read.
	 */
	private int maxLevel=7;

	private ArrayList<FourmiLevel> levels;

	/**
	 * Working copy of the current level; moves change only this clone, so R restarts from the
	 * stored level in levels.
	 */
	private FourmiLevel level;
	/**
	 * Index into imgFourmi set by setFourmiOri: 0 up, 1 right, 2 down, 3 left.
	 */
	private int fourmiOri=0;

	private int bW; // board width (in tiles/blocks)
	private int bH; // board height (in tiles/blocks)
	private int offX; // board offset X
	private int offY; // board offset Y
	private int decW; // x size of 1 tile/block
	private int decH; // y size of 1 tile/block
	private int xMenu; // x position of menu
	/**
	 * Offsets that center the current level in the applet, recomputed by newLevel and used to map
	 * mouse clicks to tiles.
	 */
	private int boffX; // border offset X
	private int boffY; // border offset Y
	private Rectangle recBoard; // board position&size

	private int bestScore=0; // best score until now
	private int score=0;
	private int actLevel=0;
	private int nbMoves=0;
	private boolean isFirst=true; // do we show the first screen ?
	private boolean isPlaying=false; // do we play a game ?
	private boolean isSoundOn=false; // do we play sound ?
	private boolean isHelpShowing=false; // do we show the help screen ?

	/**
	 * Opens the site page in a new window, passing this page's document base; any failure is
	 * silently ignored.
	 */
	private void goInterjeux() {
		try {
		getAppletContext().showDocument(
		new URL("http://www.puzzlesite.example/php/refout.php3?"+
		  "name=Fourmi&url="+getDocumentBase()),"_blank");
		} catch (Exception e) {}
	}

	/**
	 * Draws underlined text with its baseline at y and returns its bounds, moved so the top edge
	 * sits one text height above the baseline, for click hit testing.
	 */
	private Rectangle drawLink(Graphics g,String url,int x,int y) {
		FontMetrics fm=g.getFontMetrics();
		Rectangle re=fm.getStringBounds(url,g).getBounds();
		re.setLocation(x,y-(int)re.getHeight());
		g.drawString(url,x,y);
		int x1=x+fm.stringWidth(url);
		y=y+fm.getDescent()-1;
		g.drawLine(x,y,x1,y);
		return re;
	}


	/**
	 * Each level is a header line ;width;height;name;credit followed by exactly height rows. Lines
	 * not starting with ';' are skipped, and reading stops at end of file or at the first empty
	 * line, so a blank line cuts off all later levels. Load errors are only printed, and maxLevel
	 * reflects whatever was read.
	 */
	private void readLevels(String levelFile) {
		try {
			URL levelsURL=new URL(levelFile);
			BufferedReader br=new BufferedReader(
				new InputStreamReader(levelsURL.openStream()));
			try {
			String s=br.readLine();
			while (s!=null && s.length()>0) {
				if (s.charAt(0)==';') {
					int p1=s.indexOf(';',1);
					int lW=Integer.parseInt(s.substring(1,p1));
					int p2=s.indexOf(';',p1+1);
					int lH=Integer.parseInt(s.substring(p1+1,p2));
					int pn=s.indexOf(';',p2+1);
					String lName=s.substring(p2+1,pn);
					String cred=s.substring(pn+1);
					FourmiLevel fl=new FourmiLevel(lW,lH,lName,cred);
					levels.add(fl);
					// Rows are consumed here, so the outer loop resumes at the line after the
					// grid.
					for (int i=0; i<lH; i++)
						fl.setRow(i,br.readLine());
				}
				s=br.readLine();
			}
			} finally {
			br.close();
			}
		} catch (FileNotFoundException fnfe) {
			System.err.println("File: "+levelFile+" not found.");
		} catch (IOException ioe) {
			System.err.println(ioe.toString());
		}
		maxLevel=levels.size()-1;
	}
	

	/**
	 * Tries to move the ant to (x,y) and returns whether it moved. An adjacent floor or goal is
	 * entered directly; an adjacent box is pushed one tile further when the cell beyond is floor
	 * or goal. A target in the ant's row or column is reached by recursive single steps: from
	 * (3,2) to (3,5) it steps to (3,3), then repeats from there. The target must differ from the
	 * ant's cell, since the step direction divides by the distance; playMove ensures this.
	 */
	boolean fpush(int x, int y) {
		boolean ret=false;
		// Needed because nextLevel replaces level with a new clone, so after each step the walk
		// checks the board it started on.
		FourmiLevel l=level; // a walk ends when a step solves this level
		if (Math.abs(level.xpos-x)+
			Math.abs(level.ypos-y)==1) {
			if (level.field[y][x]!=2) {
				if (level.field[y][x]<4) {
				doMove(x,y);
				ret=true;
				} else {
				// Cell one tile past the box in the direction of travel, e.g. ant at (2,4) pushing
				// the box at (3,4) reads (4,4).
				byte base=level.field[y+(y-level.ypos)][x+(x-level.xpos)];
				if (base==0) {
					// A box leaving a goal lowers nbHome; the cell it leaves turns back into floor
					// or goal.
					if (level.field[y][x]==5)
						level.nbHome--;
					level.field[y][x]=(byte)(level.field[y][x]==4 ? 0 : 3);
					level.field[y+y-level.ypos][x+x-level.xpos]=4;
					doMove(x,y);
					ret=true;
				}
				// Pushing onto a goal raises nbHome; a box moving from one goal to another leaves
				// the count unchanged.
				if (base==3) {
					level.nbHome++;
					if (level.field[y][x]==5)
						level.nbHome--;
					level.field[y][x]=(byte)(level.field[y][x]==4 ? 0 : 3);
					level.field[y+y-level.ypos][x+x-level.xpos]=5;
					doMove(x,y);
					ret=true;
				}
				}
			}
			// Checked after every adjacent attempt, including one that did not move.
			if (level.nbHome==level.nbObject)
				nextLevel();
		} else
		if (level.xpos==x &&
			y>=0 && y<level.height) {
			// Steps one tile toward y: (ypos-y)/|ypos-y| is +1 or -1, e.g. ypos 2 and y 5 give -1,
			// so the ant goes to row 3.
			if (fpush(level.xpos,level.ypos-(level.ypos-y)/Math.abs(level.ypos-y)))
				return l.nbHome==l.nbObject || fpush(x,y);
		} else
		if (level.ypos==y &&
			x>=0 && x<level.width) {
			if (fpush(level.xpos-(level.xpos-x)/Math.abs(level.xpos-x),level.ypos))
				return l.nbHome==l.nbObject || fpush(x,y);
		}
		return ret;
	}

	
	/**
	 * Picks the facing from the move delta; the vertical check runs last and overrides, and a zero
	 * delta leaves 0.
	 */
	void setFourmiOri(int x, int y) {
		fourmiOri=0;
		switch (level.xpos-x) {
			case -1 : fourmiOri=1; break;
			case 1 : fourmiOri=3; break;
		}
		switch (level.ypos-y) {
			case -1 : fourmiOri=2; break;
			case 1 : fourmiOri=0; break;
		}
	}

	// This method initializes the game
	// and is called once at startup
	private void initGame() {
		bestScore=0;
	}

	/**
	 * Loads a fresh copy of level actLevel and centers it, keeping 40 pixels of height for the
	 * text rows; e.g. a 10-tile level with 32-pixel tiles in a 640-pixel-wide applet gets boffX
	 * 160. An index past maxLevel is stepped back and one below 0 is set to 0, both without
	 * reloading, so the current board stays.
	 */
	private void newLevel() {
		if (actLevel > maxLevel) {
			actLevel--;
		} else if (actLevel < 0) {
			actLevel = 0;
		} else {
			// Cloned so that play never changes the stored level.
			level = (FourmiLevel) levels.get(actLevel).clone();
			nbMoves = 0;
			boffX=(getBounds().width-level.width*decW)/2;
			boffY=(getBounds().height-40-level.height*decH)/2;
		}
		repaint();
	}

	private void nextLevel() {
	 	actLevel++;
	 	newLevel();
	}


	private void nextLevel(int s) {
	 	actLevel=actLevel+s;
	 	newLevel();
	}
	// This method is called each time we start
	// a new game

	private void newGame() {
        	isFirst=false;
        	score=0;
        	actLevel=-1;
		nextLevel();
        	// With no levels loaded, maxLevel is -1, so nextLevel steps actLevel back to -1
        	// without loading, level stays null and play does not start.
        	isPlaying=level!=null;
        	repaint();
	}
	

	// This method is called each time the game finishes

	private void endGame() {
		isPlaying=false;
		// here we keep the best score
		if (score>bestScore) {
			bestScore=score;
		}
	}

	// This method is called each time we play a move

	private void playMove(int x, int y) {
		if (isMoveValid(x,y))
			fpush(x,y);
		else
			doInvalidMove(x,y);
	}

	/**
	 * Moves the ant with no checks: the old cell becomes a goal if it was 6, else floor, and the
	 * new cell becomes 6 on a goal, else 1. A pushed box must be placed by the caller first.
	 */
	private void doMove(int ix, int iy) {
		setFourmiOri(ix,iy);
		level.field[level.ypos][level.xpos]=(byte)(level.field[level.ypos][level.xpos]==6 ? 3 : 0);
		level.field[iy][ix]=(byte)(level.field[iy][ix]==3 ? 6 : 1);
		level.xpos=ix;
		level.ypos=iy;
		nbMoves++;
		repaint();
	}

	private void doInvalidMove(int ix, int iy) {
	}

	/**
	 * Rejects only the ant's own cell; every other target is left to fpush.
	 */
	private boolean isMoveValid(int x, int y) {
		if (level.xpos-x!=0 || level.ypos-y!=0)
			return true;
		return false;
	}


	// Always reports that a move is possible
	private boolean isMovePossible() {

		return true;
	}


	//
	// MOUSE EVENTS
	//

	public void mouseClicked(MouseEvent me) {
		if (linkInterjeux.contains(me.getPoint()))
			goInterjeux();
		else
		if (isPlaying && recBoard.contains(me.getPoint()))
			playMove((me.getX()-offX-boffX)/decW,(me.getY()-offY-boffY)/decH);
	}
	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void mousePressed(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
	}

	//
	// KEY EVENTS
	//

	public void keyTyped(KeyEvent k) {
	}

	public void keyPressed(KeyEvent k) {
		if (isPlaying) {
			// I, J, K, L and the numeric keypad mirror the arrows; plus and minus change level, R
			// restarts the current one.
			switch(k.getKeyCode()) {
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_NUMPAD4:
				case KeyEvent.VK_J:
					playMove(level.xpos-1,level.ypos);
					break;
				case KeyEvent.VK_RIGHT:
				case KeyEvent.VK_NUMPAD6:
				case KeyEvent.VK_L:
					playMove(level.xpos+1,level.ypos);
					break;
				case KeyEvent.VK_DOWN:
				case KeyEvent.VK_NUMPAD2:
				case KeyEvent.VK_K:
					playMove(level.xpos,level.ypos+1);
					break;
				case KeyEvent.VK_UP:
				case KeyEvent.VK_NUMPAD8:
				case KeyEvent.VK_I:
					playMove(level.xpos,level.ypos-1);
					break;
				case KeyEvent.VK_PLUS:
				case KeyEvent.VK_ADD:
					nextLevel(1);
					break;
				case KeyEvent.VK_MINUS:
				case KeyEvent.VK_SUBTRACT:
					nextLevel(-1);
					break;
				case KeyEvent.VK_R:
					newLevel();
					break;
				case KeyEvent.VK_S:
					isSoundOn=!isSoundOn;
					break;
				case KeyEvent.VK_H:
					isHelpShowing=!isHelpShowing;
					repaint();
					break;
			} // switch(k.getKeyCode()) -- isPlaying
		} else {
			// Outside a game only G or space start one; the sound and help toggles work in both
			// states.
			switch(k.getKeyCode()) {
				case KeyEvent.VK_G:
				case KeyEvent.VK_SPACE:
					newGame();
					break;
				case KeyEvent.VK_S:
					isSoundOn=!isSoundOn;
					break;
				case KeyEvent.VK_H:
					isHelpShowing=!isHelpShowing;
					repaint();
					break;
			} // switch(k.getKeyCode()) -- !isPlaying
		} // if(playing)
	} // keyPressed()

	public void keyReleased(KeyEvent k) {
	}


	//
	// DRAWING METHODS
	//

	// First screen
	public void showFirst(Graphics og) {
        	Rectangle size=getBounds();

		og.drawImage(imgBackFirst,offX,offY,this);
		og.drawImage(imgTitle,320,50,this);
		og.setFont(new Font(null,Font.BOLD,11));
		og.setColor(new Color(0x22FFFF));
		text=bundle.getString("Credit0.str");
		og.drawString(text,20,400);
		og.drawString("(c)1982 by THINKING RABBIT Inc. JAPAN",40,415);
		text=bundle.getString("Credit1.str");
		og.drawString(text,20,440);
		og.drawString("Jean DUPONT (c)1998-2002",40,455);
		bufG.setFont(new Font(null,Font.PLAIN,12));
		bufG.setColor(new Color(0x80F0));
		og.drawString(version,10,size.height-8);
	}

	// screen with the help message
	public void showHelp(Graphics og) {
        	// Box size and line count come from the resource bundle, and lines HelpMsg0.str onward
        	// are drawn 16 pixels apart inside a translucent rounded box.
        	og.setFont(new Font(null,Font.PLAIN,12));
		int hW=Integer.parseInt(bundle.getString("HelpWidth"));
		int hH=Integer.parseInt(bundle.getString("HelpHeight"));
		int hL=Integer.parseInt(bundle.getString("HelpLines"));
		int hX=320;
		int hY=200;
        	og.setColor(new Color(0xE052ADDE,true));
        	og.fillRoundRect(hX,hY,hW,hH,10,10);
        	og.setColor(new Color(0xF0FFFFFF,true));
		for (int i=0; i<hL; i++) {
			text=bundle.getString("HelpMsg"+i+".str");
			og.drawString(text,hX+10,hY+16+i*16);
		}
	}


	public void paint(Graphics g) {
		// Delegates to update so every paint goes through the off-screen buffer.
		update(g);
	}

	/**
	 * Renders the whole frame into bufImg, then copies it to the screen with one drawImage, so
	 * only finished frames are shown.
	 */
	public void update(Graphics og) {
		int oX, oY;
        	Rectangle size=getBounds();

		if (isFirst) { /* just a game info screen... */
			showFirst(bufG);
		} else {
		bufG.drawImage(imgBackground,0,0,this);
		if (isPlaying) {
			// Same centering as boffX and boffY in newLevel, so drawn tiles line up with the click
			// mapping.
			oX=(size.width-level.width*decW)/2;
			oY=(size.height-40-level.height*decH)/2;
			for (int y=0; y<level.height; y++)
				for (int x=0; x<level.width; x++)
					switch (level.field[y][x]) {
						// Ant cells draw the floor or goal tile first (decor0 or decor3), then the
						// ant image for fourmiOri on top.
						case 1:
							bufG.drawImage(imgDecor[0],oX+x*decW+offX,oY+y*decH+offY,this);
							bufG.drawImage(imgFourmi[fourmiOri],oX+x*decW+offX,oY+y*decH+offY,this);
							break;
						case 6:
							bufG.drawImage(imgDecor[3],oX+x*decW+offX,oY+y*decH+offY,this);
							bufG.drawImage(imgFourmi[fourmiOri],oX+x*decW+offX,oY+y*decH+offY,this);
							break;
						default:
							// Other codes index imgDecor directly.
							bufG.drawImage(imgDecor[level.field[y][x]],oX+x*decW+offX,oY+y*decH+offY,this);
							break;
					}

			bufG.setFont(new Font(null,Font.PLAIN,12));
			bufG.setColor(new Color(0xCCCCCC));
			text=bundle.getString("Moves.str");
			bufG.drawString(text+nbMoves,150,15);
			text=bundle.getString("Level.str");
			bufG.drawString(text+actLevel,10,15);
			text=text+level.name+(level.credit.length()>0 ? " - (c) "+level.credit : "");
			bufG.drawString(text,10,size.height-8);
		} else {
			bufG.setColor(new Color(0xE0E0E0));
			text=bundle.getString("StartMsg.str");
			bufG.drawString(text,20,size.height-8);
			// Translucent dark overlay across the full 20x15 board area while no game runs.
			bufG.setColor(new Color(0xA0000000,true));
			bufG.fillRect(offX,offY,bW*decW,bH*decH);
		}
		} // if (first)
		// Help is always drawn on the title screen.
		if (isHelpShowing || isFirst)
			showHelp(bufG);

		bufG.setFont(new Font(null,Font.PLAIN,12));
		bufG.setColor(new Color(0x80F0));
		// Stored so the next click is tested against the link as last drawn.
		linkInterjeux=drawLink(bufG,"(c) www.puzzlesite.example",size.width-150,size.height-8);
		og.drawImage(bufImg,0,0,this);
	}


	//
	// APPLET METHODS
	//

	public String getAppletInfo() {
		return "Copyright (c) 1998-2002 Jean DUPONT \nhttp://www.puzzlesite.example";
	}

	public void init() {
        String[] param=new String[3];
        codeBase=getCodeBase();
        mediaTracker=new MediaTracker(this);
		// Locale defaults to French with no country when parameters are absent; the variant is
		// used only if given.
		param[0]=getParameter("language");
		param[1]=getParameter("country");
		param[2]=getParameter("variant");
		if (param[0]==null) param[0]="fr";
		if (param[1]==null) param[1]="";
		Locale l=param[2]==null
			? new Locale(param[0],param[1])
			: new Locale(param[0],param[1],param[2]);
		bundle=ResourceBundle.getBundle("Fourmi",l);
		requestFocus();

		// Buffer sized to the applet once at init and reused by every update.
		bufImg=createImage(getWidth(),getHeight());
		bufG=bufImg.getGraphics();

		imgBackground=getImage(codeBase,getParameter("IMG_BACK"));
        	// Tracker IDs group backgrounds (0), tiles (1) and ant images (2); waitForAll below
        	// blocks until all are loaded.
        	mediaTracker.addImage(imgBackground,0);
		imgBackFirst=getImage(codeBase,getParameter("IMG_BACK_FIRST"));
        	mediaTracker.addImage(imgBackFirst,0);
		imgTitle=getImage(codeBase,getParameter("IMG_TITLE"));
        	mediaTracker.addImage(imgTitle,0);
		levels=new ArrayList<FourmiLevel>();
		// The level URL is the code base string joined with the LEVELS_URL parameter.
		readLevels(codeBase+getParameter("LEVELS_URL"));
		bW=20; // board width
		bH=15; // board height
		offX=0; // position X
		offY=20; // position Y
		imgDecor=new Image[7];
		for (int i=0; i<imgDecor.length; i++) {
			imgDecor[i]=getImage(codeBase,"decor"+i+".gif");
        	mediaTracker.addImage(imgDecor[i],1);
		}
		imgFourmi=new Image[4];
		for (int i=0; i<imgFourmi.length; i++) {
			imgFourmi[i]=getImage(codeBase,"fourmi"+i+"_.png");
        	mediaTracker.addImage(imgFourmi[i],2);
		}

		try {mediaTracker.waitForAll();}
			catch (InterruptedException ie) {
			System.err.println("Error while loading images."+ie);
		}
		// Tile size comes from the first decor image, which is why loading must finish first; all
		// tiles are drawn on this grid.
		decW=imgDecor[0].getWidth(this);
		decH=imgDecor[0].getHeight(this);
		// Click area covers the whole 20x15 tile grid, not just the current level.
		recBoard=new Rectangle(offX,offY,decW*bW,decH*bH);
		xMenu=offX*2+bW*decW;
		initGame(); // inits the game

		addKeyListener(this); // keyboard events
		addMouseListener(this); // mouse events
		repaint(); // refresh the screen
	}

	public void start() {
	}

	public void stop() {
	}

	public void destroy() {
	}

}

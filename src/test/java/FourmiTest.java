/*
 * Drives a Fourmi applet as a browser host would and checks its behaviour from outside. One
 * dynamic proxy serves as both AppletStub and AppletContext: it answers parameter and code-base
 * queries and records showDocument calls. Key and mouse events are delivered on the AWT event
 * thread. Private state such as level, nbMoves and actLevel is read by reflection. Drawing is
 * checked by painting into a BufferedImage and sampling pixel colours. Each test calls start()
 * before any helper, and close() disposes the frame afterwards.
 */
import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/**
 * Runs Fourmi as its host does: the stub and context give the parameters and src/main/applet/ as
 * code base, and real key and mouse events reach the applet.
 */
public class FourmiTest {

	/**
	 * Wrapped in a HashMap because Map.of is immutable, and a test adds "language" before
	 * restarting.
	 */
	private final Map<String,String> params=new HashMap<>(Map.of("IMG_BACK","back.gif",
		"IMG_BACK_FIRST","backfirst.gif","IMG_TITLE","title.gif","LEVELS_URL","levels.txt"));
	/**
	 * Each showDocument call is recorded as its URL and target joined by a space.
	 */
	private final List<String> shown=new ArrayList<>();
	private Frame frame;
	private Fourmi applet;

	private Fourmi start() throws Exception {
		URL base=new File("src/main/applet/").toURI().toURL();
		// The proxy returns itself from getAppletContext, so one object is both stub and context.
		Object host=Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {AppletStub.class,AppletContext.class},(p,m,a)->{
				switch (m.getName()) {
					case "getCodeBase": case "getDocumentBase": return base;
					case "getParameter": return params.get(a[0]);
					case "getAppletContext": return p;
					case "getImage": return Toolkit.getDefaultToolkit().getImage((URL)a[0]);
					// There is no return here, so control falls out of the switch and the void
					// call gets null.
					case "showDocument": shown.add(a[0]+" "+a[1]);
				}
				// Other boolean methods answer false, because returning null for a primitive
				// return type would throw when it is unboxed.
				return m.getReturnType()==boolean.class ? false : null;
			});
		applet=new Fourmi();
		// The stub must be set before init(), which reads parameters through it.
		applet.setStub((AppletStub)host);
		frame=new Frame();
		frame.setLayout(null);
		frame.setSize(640,520);
		frame.add(applet);
		applet.setBounds(0,0,640,520);
		// addNotify creates the native peers without showing the frame, so the applet can work as
		// if it were displayed.
		frame.addNotify();
		applet.init();
		return applet;
	}

	@After
	public void close() {
		// frame stays null in tests that never call start(), such as the FourmiLevel-only test.
		if (frame!=null)
			frame.dispose();
	}

	/** Events and painting run on the event thread, as in the host, so they never overlap. */
	private void keys(int... codes) throws Exception {
		// invokeAndWait blocks until each key is handled, so later assertions see the state it
		// left.
		for (int c : codes)
			EventQueue.invokeAndWait(()->
				applet.keyPressed(new KeyEvent(applet,KEY_PRESSED,0,0,c,CHAR_UNDEFINED)));
	}

	private void click(int x, int y) throws Exception {
		EventQueue.invokeAndWait(()->
			applet.mouseClicked(new MouseEvent(applet,MouseEvent.MOUSE_CLICKED,0,0,x,y,1,false)));
	}

	/** Clicks the middle of cell x,y where update() draws it: centred, 20 px down. */
	private void clickCell(int x, int y) throws Exception {
		FourmiLevel l=level();
		// Integer arithmetic. For a 7 by 5 level, x starts at (640-224)/2=208, so cell 3 is at
		// 208+96+16=320; y starts at (480-160)/2+20=180, so cell 1 is at 180+32+16=228.
		click((640-l.width*32)/2+x*32+16,(480-l.height*32)/2+20+y*32+16);
	}

	private Object get(String name) throws Exception {
		Field f=Fourmi.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(applet);
	}

	private FourmiLevel level() throws Exception {
		return (FourmiLevel)get("level");
	}

	private void assertAnt(int x, int y, int moves) throws Exception {
		// The three values are compared as one string, so a failure shows all of them together.
		assertEquals(x+","+y+" "+moves,level().xpos+","+level().ypos+" "+get("nbMoves"));
	}

	private BufferedImage screen() throws Exception {
		BufferedImage s=new BufferedImage(640,520,BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(()->applet.update(s.getGraphics()));
		return s;
	}

	/** Whether some pixel of the rectangle has colour rgb. */
	private static boolean has(BufferedImage s, int x0, int y0, int x1, int y1, int rgb) {
		for (int y=y0; y<y1; y++)
			for (int x=x0; x<x1; x++)
				if ((s.getRGB(x,y)&0xFFFFFF)==rgb)
					return true;
		return false;
	}

	@Test
	public void startShowsTheFirstScreen() throws Exception {
		start();
		BufferedImage s=screen();
		assertEquals(0x102030,s.getRGB(100,100)&0xFFFFFF);
		assertEquals(0x805000,s.getRGB(330,60)&0xFFFFFF);
		assertNotEquals(0x102030,s.getRGB(600,330)&0xFFFFFF);
		assertTrue(has(s,20,385,120,400,0x22FFFF));
		assertTrue(has(s,20,425,120,440,0x22FFFF));
		assertTrue(has(s,10,500,40,512,0x0080F0));
		assertTrue(has(s,490,500,640,512,0x0080F0));
	}

	@Test
	public void languageIsFrenchUnlessGiven() throws Exception {
		// Without a language parameter the French bundle is used; closing and restarting builds a
		// new applet that reads "en".
		assertEquals("Niveau : ",start().bundle.getString("Level.str"));
		close();
		params.put("language","en");
		assertEquals("Level: ",start().bundle.getString("Level.str"));
	}

	@Test
	public void levelFileIsReadUpToTheFirstEmptyLine() throws Exception {
		start();
		// The bundled levels.txt yields maxLevel 2. The temp file adds two levels before its empty
		// line, giving 4, and the level after that line is ignored.
		assertEquals(2,get("maxLevel"));
		File f=File.createTempFile("levels",".txt");
		f.deleteOnExit();
		Files.writeString(f.toPath(),"note\n;3;1;a;\n#@#\nnote\n;3;1;b;c\n#@#\n\n;3;1;d;\n#@#\n");
		Method read=Fourmi.class.getDeclaredMethod("readLevels",String.class);
		read.setAccessible(true);
		read.invoke(applet,f.toURI().toString());
		assertEquals(4,get("maxLevel"));
		// Index 4 is the second appended level, and its fifth semicolon field is the credit.
		assertEquals("c",((FourmiLevel)((List<?>)get("levels")).get(4)).credit);
		PrintStream err=System.err;
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		System.setErr(new PrintStream(out));
		try {
			// An unreadable URL is reported on System.err; the stream is swapped to capture it and
			// is restored in finally.
			read.invoke(applet,f.toURI()+"x");
		} finally {
			System.setErr(err);
		}
		assertEquals("File: "+f.toURI()+"x not found.",out.toString().trim());
	}

	@Test
	public void newGameDrawsLevelZeroCentred() throws Exception {
		start();
		keys(VK_SPACE);
		assertEquals("First step",level().name);
		BufferedImage s=screen();
		assertEquals(0xFF0000,s.getRGB(288,260)&0xFFFFFF);
		assertEquals(0xA05020,s.getRGB(248,220)&0xFFFFFF);
		assertTrue(has(s,10,3,60,15,0xCCCCCC));
		assertTrue(has(s,150,3,200,15,0xCCCCCC));
		assertTrue(has(s,150,500,250,512,0xCCCCCC));
	}

	@Test
	public void keysMoveAndTurnTheAntUntilAWall() throws Exception {
		start();
		// G goes to level 0 and each ADD moves up one level, so this reaches level 2; DOWN there
		// leaves the move count at 0.
		keys(VK_G,VK_ADD,VK_ADD,VK_DOWN);
		assertAnt(3,3,0);
		// Each row gives the key, the expected x and y, and the orientation. The values show UP=0,
		// RIGHT=1, DOWN=2 and LEFT=3.
		int[][] steps={{VK_RIGHT,4,3,1},{VK_UP,4,2,0},{VK_I,4,1,0},{VK_NUMPAD4,3,1,3},
			{VK_NUMPAD6,4,1,1},{VK_NUMPAD2,4,2,2},{VK_L,5,2,1},{VK_K,5,3,2},{VK_LEFT,4,3,3},
			{VK_J,3,3,3}};
		for (int[] s : steps) {
			keys(s[0]);
			assertEquals(s[1]+","+s[2]+" "+s[3],level().xpos+","+level().ypos+" "+get("fourmiOri"));
		}
		assertEquals(10,get("nbMoves"));
		// field is indexed [y][x], so this is the cell at x 4, y 1.
		assertEquals(3,level().field[1][4]);
	}

	@Test
	public void pushingMovesObjectsOnAndOffHome() throws Exception {
		start();
		keys(VK_G,VK_ADD,VK_DOWN,VK_RIGHT);
		// Pushing the object off its home cell drops nbHome to 0.
		assertEquals(0,level().nbHome);
		assertEquals(4,level().field[2][3]);
		assertEquals(6,level().field[2][2]);
		keys(VK_LEFT,VK_DOWN,VK_RIGHT,VK_RIGHT,VK_RIGHT,VK_UP,VK_LEFT);
		assertEquals(1,level().nbHome);
		assertEquals(5,level().field[2][2]);
		keys(VK_UP);
		assertAnt(3,2,9);
		// After the level change the move count restarts, so only two of the three keys here
		// count.
		keys(VK_ADD,VK_RIGHT,VK_UP,VK_LEFT);
		assertAnt(4,2,2);
	}

	@Test
	public void solvedLevelLoadsTheNextOneAndTheLastStays() throws Exception {
		start();
		keys(VK_G,VK_RIGHT);
		assertEquals(1,get("actLevel"));
		// Completing level 1 loads level 2 with no extra key.
		keys(VK_ADD,VK_UP,VK_LEFT,VK_UP,VK_RIGHT,VK_DOWN,VK_DOWN,VK_LEFT,VK_LEFT,VK_UP);
		assertEquals(2,get("actLevel"));
		assertEquals(2,level().nbHome);
		assertEquals(5,level().field[1][1]);
	}

	@Test
	public void clicksMoveOrPushOrWalkUntilBlocked() throws Exception {
		start();
		keys(VK_G);
		// Paints once before clicking, as the host shows the screen before a click can arrive.
		screen();
		// This click completes level 0, so level 1 loads with the ant at 1,1 and no moves.
		clickCell(3,1);
		assertEquals(1,get("actLevel"));
		assertAnt(1,1,0);
		keys(VK_ADD);
		clickCell(3,3);
		assertAnt(3,3,0);
		clickCell(3,2);
		assertAnt(3,2,1);
		assertEquals(4,level().field[1][3]);
		clickCell(3,4);
		assertAnt(3,3,2);
		// A cell in line two steps away is reached by walking; each step counts.
		clickCell(5,3);
		assertAnt(5,3,4);
		// The walk stops at 5,1, the last cell before the blocked one.
		clickCell(5,0);
		assertAnt(5,1,6);
	}

	@Test
	public void plusAndMinusStayWithinTheLevels() throws Exception {
		start();
		keys(VK_G,VK_MINUS);
		assertEquals(0,get("actLevel"));
		// PLUS plus two ADDs from level 0 would give 3, but the level is held at maxLevel 2.
		keys(VK_PLUS,VK_ADD,VK_ADD);
		assertEquals(2,get("actLevel"));
		keys(VK_SUBTRACT);
		assertEquals(1,get("actLevel"));
		assertEquals("Round the corner",level().name);
	}

	@Test
	public void restartLoadsTheStoredLayout() throws Exception {
		start();
		// R restores the stored layout, undoing the push and resetting the move count.
		keys(VK_G,VK_ADD,VK_DOWN,VK_RIGHT,VK_R);
		assertAnt(1,1,0);
		assertEquals(1,level().nbHome);
		assertEquals(5,level().field[2][2]);
	}

	@Test
	public void helpKeyShowsAndHidesTheHelpBox() throws Exception {
		start();
		keys(VK_H,VK_G);
		// The pixel at 600,330 lies under the help box while it is shown.
		assertNotEquals(0x183018,screen().getRGB(600,330)&0xFFFFFF);
		keys(VK_H);
		assertEquals(0x183018,screen().getRGB(600,330)&0xFFFFFF);
	}

	@Test
	public void linkClickAsksTheHostToShowTheSite() throws Exception {
		start();
		screen();
		click(560,505);
		assertEquals(1,shown.size());
		assertTrue(shown.get(0).startsWith("http://www.puzzlesite.example/"));
		assertTrue(shown.get(0).endsWith(" _blank"));
	}

	@Test
	public void setRowCountsObjectsAndHomesAndFindsTheAnt() {
		// The level is 7 wide; the rows are shorter, so their trailing cells stay 0, as
		// field[0][6] shows.
		FourmiLevel l=new FourmiLevel(7,2,"t","");
		l.setRow(0,"#$*.@");
		l.setRow(1,"#+");
		assertEquals(2,l.nbObject);
		assertEquals(1,l.nbHome);
		assertEquals("1,1",l.xpos+","+l.ypos);
		assertEquals(0,l.field[0][6]);
	}
}

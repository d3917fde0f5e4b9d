/*
* Class for storing levels
*/

public class FourmiLevel {

	public int width;
	public int height;
	public String name;
	public String credit;
	public byte field[][];
	public int nbHome=0;
	public int nbObject=0;
	public int xpos=-1;
	public int ypos=-1;
	/**
	 * Row characters by cell code: space is floor (0), then ant, wall, goal, box, box on goal, ant
	 * on goal.
	 */
	private String mask=" @#.$*+";

	FourmiLevel(int lW, int lH, String lName, String cred) {
		width=lW;
		height=lH;
		name=lName;
		credit=cred;
		field=new byte[lH][lW];
	}

	/**
	 * Copies each row, so the clone's grid is independent of this level's.
	 */
	protected Object clone() {
		FourmiLevel fl=new FourmiLevel(width,height,name,credit);
		fl.nbHome=nbHome;
		fl.nbObject=nbObject;
		fl.xpos=xpos;
		fl.ypos=ypos;
		for (int y=0; y<height; y++)
			System.arraycopy(field[y],0,fl.field[y],0,width);
		return fl;
	}

	/**
	 * Decodes a row through mask, counting boxes and boxes on goals and recording the ant;
	 * characters outside mask become -1.
	 */
	void setRow(int y, String s) {
		for (int x=0; x<s.length(); x++) {
			field[y][x]=(byte)mask.indexOf(s.charAt(x));
			if (field[y][x]==4)
				nbObject++;
			if (field[y][x]==5) {
				nbObject++;
				nbHome++;
			}
			if (field[y][x]==1 || field[y][x]==6) {
				xpos=x;
				ypos=y;
			}
		}
	}
}

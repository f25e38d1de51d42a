/*
 * Checked exception with three constructors, taking no detail, a message or a cause, each passed
 * unchanged to Exception.
 */
package tv.danmaku.ijk.media.player.list;

public class ResolveException extends Exception{

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible when this class is
	 * recompiled.
	 */
	private static final long serialVersionUID = 3248193422630584719L;

	public ResolveException(){
		super();
	}
	
	public ResolveException(String detailMess){
		super(detailMess);
	}
	
	public ResolveException(Throwable cause) {
		super(cause);
	}

}

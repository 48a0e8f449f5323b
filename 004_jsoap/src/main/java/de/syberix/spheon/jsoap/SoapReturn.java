package de.syberix.spheon.jsoap;

/**
 * Container for Return-Parameter and Return-Value
 */
public class SoapReturn {
	
	/**
	 * RETURN is both a kind and the fixed index of the return slot. Parameters use indices 1 to p.
	 */
	public static final int RETURN = 0;
	public static final int IN     = 1;
	public static final int INOUT  = 2;
	public static final int OUT    = 3;
	
	private ReturnParameter[] rp = new ReturnParameter[1];
	
	/**
	 * Constructor. Creates an Array for IN, OUT and INOUT parameters.
	 * @param p number of Parameters
	 */
	public SoapReturn(int p){
		if(p > 0) {
			// One extra slot holds the return value, so p = 3 gives indices 0 to 3. With p <= 0
			// only the return slot exists.
			rp = new ReturnParameter[p+1];
		}
		for(int i=0; i < rp.length; i ++){
			rp[i] = new ReturnParameter();
		}
		// The return slot is named "result" even if ret is never called.
		rp[RETURN].name = "result";

	}
	
	/**
	 * Sets a Return-Value.
	 * @param value Value
	 * @param type Class
	 */
	public void ret(Object value, Class type){
		ret("result", value, type);
	}
	
	/**
	 * Sets a Return-Value.
	 * @param name the name of the paramter
	 * @param value Value
	 * @param type Class
	 */
	public void ret(String name, Object value, Class type){
		rp[RETURN].ret = RETURN;
		rp[RETURN].name = name;
		rp[RETURN].value = value;
		rp[RETURN].type = type;
	}
	
	/**
	 * Sets an IN-Parameter.
	 * IN is the default value, so it isn't necessary to call this 
	 * function for a normal IN-Parameter.
	 * @param p Number. First Paramter = 1
	 */
	public void in(int p){
		// Indices outside 1..p are silently ignored here and in inout and out, so slot 0 never
		// becomes a parameter.
		if(p >= IN && p < rp.length) {
			rp[p].ret = IN;
		}
	}
	
	/**
	 * Sets an INOUT-Parameter.
	 * @param p Number. First Paramter = 1
	 * @param value Value
	 * @param type Class
	 */
	public void inout(int p, Object value, Class type){
		if(p >= IN && p < rp.length) {
			rp[p].ret   = INOUT;
			rp[p].value = value;
			rp[p].type  = type;
		}
	}
	
	/**
	 * Sets an OUT-Parameter.
	 * @param p Number. First Paramter = 1
	 * @param name The name of the Parameter
	 * @param value Value
	 * @param type Class
	 */
	public void out(int p, String name, Object value, Class type){
		if(p >= IN && p < rp.length) {
			rp[p].ret   = OUT;
			rp[p].name  = name;
			rp[p].value = value;
			rp[p].type  = type;
		}
	}

	/**
	 * Get the Return-Array.
	 * @return return array
	 */
	public ReturnParameter[] getReturn(){
		return rp;
	}
	
	/**
	 * Holds one Return-Parameter.
	 */
	public class ReturnParameter{
		/**
		 * Parameters that are never touched stay IN.
		 */
		public int ret      = IN;
		public Object value = null;
		public Class type   = null;
		public String name  = null;
	}
}

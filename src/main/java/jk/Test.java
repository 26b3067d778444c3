/*
 * Parses a hex string, prints it in hex, reporting failures.
 */
package jk;

public class Test {

	public static void main(String[] args) {
		try{
			int v=Integer.parseInt("f00f", 16);
			System.out.printf("%x",v);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

}

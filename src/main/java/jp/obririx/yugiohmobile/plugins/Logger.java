/*
 * Accumulates text into one shared string; every method locks the instance, so appends from
 * different threads don't interleave.
 */
package jp.obririx.yugiohmobile.plugins;

public class Logger {
	String log = "";
	public synchronized void Add( String text ){
		log += text;
	}
	public synchronized void AddLine( String text ){
		Add( text );
		log += "\n";
	}
	public synchronized String Get(){
		return log;
	}
	public synchronized void Clear(){
		 log = "";
	}
}

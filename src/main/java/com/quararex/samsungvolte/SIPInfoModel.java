/*
 * Holds one SIP message read from the log: its time split into whole seconds and a millisecond
 * part, a direction flag, a name, the body text gathered so far and the body size its header
 * announced. toString lists each declared field as name:value; by reflection.
 */
package com.quararex.samsungvolte;

import java.lang.reflect.Field;

public class SIPInfoModel {
	private long time;//收发信息的时间；精确到秒
	private int uTime;//毫秒部分
	private int direction; // 0-in,1-out
	private String name = "";
	private String content="";
	private int contentSize;
	@Override
	  public String toString(){
	     StringBuffer sb = new StringBuffer();
	     try {
	         Field[]       fields    = this.getClass().getDeclaredFields();
	         for(Field field : fields) {
	             // field.get can read these private fields because the reflective call is made
	             // from within this class; any exception ends the listing, and the text built so
	             // far is still returned.
	             sb.append(field.getName()).append(":").append(field.get(this)).append(";");
	          }
	     } catch (Exception e) {	        
	         System.out.print(e.getMessage());
	     }	    
	   return sb.toString();
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public int getuTime() {
		return uTime;
	}
	public void setuTime(int uTime) {
		this.uTime = uTime;
	}
	public int getDirection() {
		return direction;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void addContent(String content){
		// Appends rather than replaces, so a body logged over several lines builds up one line per
		// call; contentSize is left unchanged.
		this.content = this.content+content;
	}
	public int getContentSize() {
		return contentSize;
	}
	public void setContentSize(int contentSize) {
		this.contentSize = contentSize;
	}
	
}

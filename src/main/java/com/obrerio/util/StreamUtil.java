/*
 * Reads and copies byte streams in chunks until read reports no more bytes; main prints a few
 * narrowing casts, reads an in-memory string back as text and copies in-memory text to a file.
 */
package com.obrerio.util;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
	/**
	 * Reads through a 10-byte buffer and writes each chunk as read; the loop stops when read
	 * returns -1 at end of stream.
	 */
	private static void copyStream(InputStream in, OutputStream out,int size) throws IOException{
		byte[] buff=new byte[10];
		int ret=in.read(buff);
		while(ret>0){
			out.write(buff,0,ret);
			ret=in.read(buff);
		}
	}
	
	/**
	 * Decodes each chunk of up to size bytes with the platform charset and appends it.
	 */
	private static String getContent(InputStream in, int size) throws IOException{
		StringBuffer sb=new StringBuffer(size);
		byte[] buff=new byte[size];
		int ret=in.read(buff);
		while(ret>0){
			sb.append(new String(buff,0,ret));
			ret=in.read(buff);
		}
		return sb.toString();
	}
	
	public static void main(String[] args) throws IOException {
		int i=100000;
		// 100000 is 0x186A0, so the byte cast keeps 0xA0 and prints -96, and the char cast keeps
		// 0x86A0.
		System.out.println("byte:"+(byte)i);
		System.out.println("int:"+i);
		System.out.println("char:"+(char)i);

		System.out.println("byte:"+(byte)0x3f);
		System.out.println("int:"+(int)0x3f);
		System.out.println("char:"+(char)0x3f);  
		
		System.out.println("byte:"+(byte)0x6b);
		System.out.println("int:"+(int)0x6b);
		System.out.println("char:"+(char)0x6b);
		
		
		InputStream input=new ByteArrayInputStream("hello hi how are you??????????????? kkk sample.example".getBytes());
		System.out.println(getContent(input,1024));
		
		
		InputStream in=new ByteArrayInputStream(("// You can find instructions for this file here:\n" +
				"// http://www.treeview.net\n"+
				"// Decide if the names are links or just the icons\n"+
				"USETEXTLINKS = 1  //replace 0 with 1 for hyperlinks\n"+
				"// Decide if the tree is to start all open or just showing the root folders\n"+
				"STARTALLOPEN = 0 //replace 0 with 1 to show the whole tree\n"+
				"ICONPATH = '/IMPPCM/img/' //change if the gif's folder is a subfolder, for example: 'images/'\n"+
				"\n"+
				"//****************\n"+
				"// ClickSweeper").getBytes());
		OutputStream out=new FileOutputStream("c:/test.txt");
		// The finally block closes both streams even when the copy throws.
		try{
			copyStream(in, out, 10);
		}finally{
			out.close();
			in.close();
		}
		
	}
}

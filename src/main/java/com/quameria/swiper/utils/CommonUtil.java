package com.quameria.swiper.utils;

import java.util.ArrayList;
import java.util.List;

/**  
 * 工具类  
 *   
 */
public class CommonUtil {
	/** join() 将元素用分隔符连接成字符串  
	 * @param array  元素列表  
	 * @param separator 分隔符 （, 或 ，等）  
	 * @return 连接后的字符串  
	 */
	public static String join(List<String> array, String separator) {   
	    StringBuffer buffer = new StringBuffer();   
	      
	    int len = array.size();   
	    // The separator goes only between elements: a, b, c with ", " gives "a, b, c"; an empty
	    // list gives "", and a null element appends "null".
	    for(int i = 0; i < len; i++){   
	        buffer.append(array.get(i));   
	          
	        if(i<len-1){   
	            buffer.append(separator);   
	        }   
	    }   
	    return buffer.toString();   
	}
	/**
	 * Same rule as the list version, for arrays.
	 */
	public static String join(String[] array, String separator) {   
	    StringBuffer buffer = new StringBuffer();   
	      
	    int len = array.length;   
	    for(int i = 0; i < len; i++){   
	        buffer.append(array[i]);   
	          
	        if(i<len-1){   
	            buffer.append(separator);   
	        }   
	    }   
	    return buffer.toString();   
	}

	/**
	 * The opposite of join: the parts between separators, empty parts skipped; null or "" gives an
	 * empty list.
	 */
	public static List<String> split(String text, String separator) {
	    List<String> parts = new ArrayList<>();
	    if (text == null) return parts;
	    for (String part : text.split(separator)) {
	        if (!part.isEmpty()) parts.add(part);
	    }
	    return parts;
	}
}

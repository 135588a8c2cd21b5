/*
 * Holds a lazily built table of reminder choices, each a label with minute, hour and day offsets,
 * and maps stored offset strings back to labels. Each public method builds the table on first use.
 */
package com.brimenex.sysbs.trans;

public class TransAlert {

    /**
     * The three offsets are kept apart, not summed, and matching compares all of them.
     */
    public static class alert{
        String title;
        int minute,hour,day;
        
        public alert(String str, int min, int h, int d){
            title=str;
            minute=min;
            hour=h;
            day=d;
        }
    }

    private static alert[] alertArray=null;

    public static int getAlertCount(){
        if(alertArray==null)
            initAlertArray();
        return alertArray.length;       
    }
    
    public static alert getAlertByIndex(int index){
        if(alertArray==null)
            initAlertArray();
        // index must be from 0 to 8.
        return alertArray[index];       
    }
   
 
    private static void initAlertArray(){
        if(alertArray==null){
            // Entry 0 has all offsets zero; entries 1 to 8 each set exactly one field.
            alertArray=new alert[9];
            alertArray[0]=new alert("不提醒",0,0,0);
            
            alertArray[1]=new alert("提前5分钟",5,0,0);
            alertArray[2]=new alert("提前15分钟",15,0,0);
            alertArray[3]=new alert("提前30分钟",30,0,0);
            alertArray[4]=new alert("提前1小时",0,1,0);
            alertArray[5]=new alert("提前2小时",0,2,0);
            alertArray[6]=new alert("提前1天",0,0,1);
            alertArray[7]=new alert("提前2天",0,0,2);
            alertArray[8]=new alert("提前1周",0,0,7);
        }
    }
    
    public static String getAlertString(String alertString){
        // Expects "minute,hour,day", for example "0,1,0" gives entry 4's label; fewer than three
        // parts or no match yield "", extra parts are ignored, and a non-numeric part throws
        // NumberFormatException.
        String[] arr = alertString.split(",");
        if(arr==null || arr.length<3)
            return "";
        
        if(alertArray==null)
            initAlertArray();
        
        int minute=Integer.parseInt(arr[0]);
        int hour=Integer.parseInt(arr[1]);
        int day=Integer.parseInt(arr[2]);
        
        for(int i=0; i<alertArray.length; ++i){
            alert item=alertArray[i];
            if(item.minute==minute && item.hour==hour && item.day==day)
                return item.title;
        }
        return "";
    }
}

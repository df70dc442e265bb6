/*
 * Holds the single datastr value of a server reply, read and written through its getter and
 * setter.
 */
package cn.calnorel.ltimao.bean;

//服务器返回的 {"datastr": "..."}
public class DataInfo {
    private String datastr;

    public String getDatastr() {
        return datastr;
    }

    public void setDatastr(String datastr) {
        this.datastr = datastr;
    }
}

/*
 * Base for response parsers: parse, from IParseable, fills the result code and error code through
 * the protected setters, and callers read them back through the getters or getResult. resultCode
 * starts at 0, not ResultCode.SUCCESS (1), so a parser reads as unsuccessful until parse sets it.
 */
package cn.dradaria.upgrade.control.http;

public abstract class AbstractParser implements IParseable {
    protected String TAG = AbstractParser.class.getSimpleName();
    protected int resultCode;
    protected String errorCode;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mResultCode = ")
                .append(resultCode)
                .append(", ")
                .append("errorCode = ")
                .append(errorCode);
        return sb.toString();
    }

    public int getResultCode() {
        return resultCode;
    }

    protected void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public abstract Object getResult();

    public String getErrorCode() {
        return errorCode;
    }

    protected void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}

/*
 * Mutable per-method settings: paths locating a result code, message and extra data, the success
 * and failure codes, an alias, an end-point flag, a timeout and two switches. Callers fill it
 * through setters after the no-argument constructor, and nothing is validated. LogEvent reads
 * isEndPoint and getMethodAlias. When a call has no RPC data, it writes the alias into its record
 * in place of "injvm". equals, hashCode and toString all cover the same eleven fields, so two
 * configs with identical settings compare equal and hash equal.
 */
package com.talrinor.sgm.client.config;

public class MethodConfig implements Cloneable {
    private String methodName;
    private String methodAlias;
    private String codePath;
    private String msgPath;
    private String succCode;
    private String failCode;
    private String exDataPath;
    /**
     * Defaults to false, so a fresh config makes LogEvent write "injvm" rather than the alias.
     */
    private boolean endPoint = false;
    /**
     * Starts at the largest int, so no int duration can exceed it until a real value is set.
     */
    private int timeout = Integer.MAX_VALUE;
    /**
     * Both this and enabled start false by Java's default, since the constructor sets nothing.
     */
    private boolean enhanced;
    private boolean enabled;

    public MethodConfig() {
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getCodePath() {
        return codePath;
    }

    public void setCodePath(String codePath) {
        this.codePath = codePath;
    }

    public String getMsgPath() {
        return msgPath;
    }

    public void setMsgPath(String msgPath) {
        this.msgPath = msgPath;
    }

    public String getSuccCode() {
        return succCode;
    }

    public void setSuccCode(String succCode) {
        this.succCode = succCode;
    }

    public String getFailCode() {
        return failCode;
    }

    public void setFailCode(String failCode) {
        this.failCode = failCode;
    }

    public String getExDataPath() {
        return exDataPath;
    }

    public void setExDataPath(String exDataPath) {
        this.exDataPath = exDataPath;
    }

    public boolean isEndPoint() {
        return endPoint;
    }

    public void setEndPoint(boolean endPoint) {
        this.endPoint = endPoint;
    }

    public String getMethodAlias() {
        return methodAlias;
    }

    public void setMethodAlias(String methodAlias) {
        this.methodAlias = methodAlias;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isEnhanced() {
        return enhanced;
    }

    public void setEnhanced(boolean enhanced) {
        this.enhanced = enhanced;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so a subclass instance never equals a plain
        // MethodConfig, even with the same field values.
        if (o == null || getClass() != o.getClass()) return false;

        MethodConfig that = (MethodConfig) o;

        if (endPoint != that.endPoint) return false;
        if (timeout != that.timeout) return false;
        if (enhanced != that.enhanced) return false;
        if (enabled != that.enabled) return false;
        // methodName is dereferenced without a null check, so it must be set on this object before
        // equals is called; a null on the other side just yields false.
        if (!methodName.equals(that.methodName)) return false;
        // The remaining string fields are compared null-aware, and two nulls count as equal.
        if (codePath != null ? !codePath.equals(that.codePath) : that.codePath != null) return false;
        if (msgPath != null ? !msgPath.equals(that.msgPath) : that.msgPath != null) return false;
        if (succCode != null ? !succCode.equals(that.succCode) : that.succCode != null) return false;
        if (failCode != null ? !failCode.equals(that.failCode) : that.failCode != null) return false;
        if (exDataPath != null ? !exDataPath.equals(that.exDataPath) : that.exDataPath != null) return false;
        return methodAlias != null ? methodAlias.equals(that.methodAlias) : that.methodAlias == null;
    }

    @Override
    public int hashCode() {
        // Folds the fields by multiplying by 31, with nulls adding 0 and booleans adding 1 or 0;
        // like equals, it needs a non-null methodName. Example: two configs that differ only in
        // enabled give results that differ by exactly 1, from the last step.
        int result = methodName.hashCode();
        result = 31 * result + (codePath != null ? codePath.hashCode() : 0);
        result = 31 * result + (msgPath != null ? msgPath.hashCode() : 0);
        result = 31 * result + (succCode != null ? succCode.hashCode() : 0);
        result = 31 * result + (failCode != null ? failCode.hashCode() : 0);
        result = 31 * result + (exDataPath != null ? exDataPath.hashCode() : 0);
        result = 31 * result + (endPoint ? 1 : 0);
        result = 31 * result + (methodAlias != null ? methodAlias.hashCode() : 0);
        result = 31 * result + timeout;
        result = 31 * result + (enhanced ? 1 : 0);
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MethodConfig{" +
                "methodName='" + methodName + '\'' +
                ", codePath='" + codePath + '\'' +
                ", msgPath='" + msgPath + '\'' +
                ", succCode='" + succCode + '\'' +
                ", failCode='" + failCode + '\'' +
                ", exDataPath='" + exDataPath + '\'' +
                ", endPoint=" + endPoint +
                ", methodAlias='" + methodAlias + '\'' +
                ", timeout=" + timeout +
                ", enhanced=" + enhanced +
                ", enabled=" + enabled +
                '}';
    }
}

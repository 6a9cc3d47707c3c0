package pending;

/**
 * 简单键值数据容器
 */
public final class NameValue {

    /** 键名 */
    public String name;
    /** 键值 */
    public String value;

    /**
     * @param name  键名
     * @param value 键值
     */
    public NameValue(String name, String value) {
        // Neither argument is checked, so both fields may be null.
        this.value = value;
        this.name = name;
    }
}

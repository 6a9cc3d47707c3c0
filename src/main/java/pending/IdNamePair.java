package pending;

/**
 * 简单的 ID-名称数据容器
 */
public final class IdNamePair {

    /** 标识 ID */
    public final int id;
    /** 名称 */
    public final String label;

    /**
     * @param id    标识 ID
     * @param label 名称
     */
    public IdNamePair(int id, String label) {
        // Fields are final; label is not checked and may be null.
        this.id = id;
        this.label = label;
    }
}

/*
 * A source bill of a refunded pay bill entry: its entity, id and entry ids.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import java.util.List;

/**
 * 来源单据信息
 */
public class SourceBillInfo {

    /**
     * 来源单据实体标识
     */
    private String sourceEntity;

    /**
     * 来源单据id
     */
    private Long sourcePk;

    /**
     * 来源单据分录id
     */
    private List<Long> sourceEntryPks;

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public Long getSourcePk() {
        return sourcePk;
    }

    public void setSourcePk(Long sourcePk) {
        this.sourcePk = sourcePk;
    }

    public List<Long> getSourceEntryPks() {
        return sourceEntryPks;
    }

    public void setSourceEntryPks(List<Long> sourceEntryPks) {
        this.sourceEntryPks = sourceEntryPks;
    }
}

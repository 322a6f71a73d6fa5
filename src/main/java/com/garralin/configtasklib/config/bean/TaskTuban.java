package com.garralin.configtasklib.config.bean;

import com.garralin.configtasklib.config.field.BaseField;
import com.garralin.configtasklib.config.fixtable.TaskFields;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One tuban (land parcel) of a task: a row of its tuban table as the fields read with their values.
 * Status: 0 not surveyed, 2 and 6 incomplete, 3 and 5 complete and not submitted, 4 submitted,
 * 8 waiting for approval.
 */
public class TaskTuban implements Serializable {
    public List<TaskFields> tbFields = new ArrayList<>();

    public Object getValue(String fieldName) {
        for (TaskFields field : tbFields) {
            if (field.f_fieldname.equalsIgnoreCase(fieldName)) {
                return field.value;
            }
        }
        return null;
    }

    public void setValue(String fieldName, Object value) {
        for (TaskFields field : tbFields) {
            if (field.f_fieldname.equalsIgnoreCase(fieldName)) {
                field.value = value;
                return;
            }
        }
        TaskFields field = new TaskFields();
        field.f_fieldname = fieldName;
        field.value = value;
        tbFields.add(field);
    }

    private int getInt(String fieldName) {
        Object value = getValue(fieldName);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getFid() {
        Object fid = getValue(BaseField.fid);
        return fid == null ? null : String.valueOf(fid);
    }

    public int getStatus() {
        return getInt(BaseField.fstatus);
    }

    public void setStatus(int status) {
        setValue(BaseField.fstatus, (long) status);
    }

    public boolean isMyCreate() {
        return getInt(BaseField.ismycreate) == 1;
    }

    public void setIsMy(boolean isMy) {
        setValue(BaseField.ismy, isMy ? 1L : 0L);
    }

    public String getShape() {
        return (String) getValue(BaseField.shape);
    }

    public String getShape1() {
        return (String) getValue(BaseField.shape1);
    }
}

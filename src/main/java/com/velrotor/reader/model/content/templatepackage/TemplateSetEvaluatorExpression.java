/*
 * Holds one parsed comparison of a TemplateSetEvaluator rule and carries it across Parcel
 * boundaries: the article field key, an optional sub-function such as length or count, the integer
 * compare value, the operator, and whether the rule's list is or-joined or and-joined.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.os.Parcel;
import android.os.Parcelable;

public class TemplateSetEvaluatorExpression implements Parcelable {
    private String mKey;
    private String mFunction;
    private int mCompareValue;
    private String mOperator;
    /**
     * Either "or" or "and"; every expression parsed from one rule gets the same value.
     */
    private String mLogicalType;

    public int getCompareValue() {
        return mCompareValue;
    }

    public String getFunction() {
        return mFunction;
    }

    public String getKey() {
        return mKey;
    }

    public String getLogicalType() {
        return mLogicalType;
    }

    public String getOperator() {
        return mOperator;
    }

    /**
     * operator may be null for a piece that had no =, < or >, and function is null for an undotted
     * key.
     */
    public TemplateSetEvaluatorExpression(String key, String function, int value, String operator, String separator) {
        mKey = key;
        mFunction = function;
        mCompareValue = value;
        mOperator = operator;
        mLogicalType = separator;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString(mFunction);
        dest.writeInt(mCompareValue);
        dest.writeString(mOperator);
        dest.writeString(mLogicalType);
    }

    private TemplateSetEvaluatorExpression(Parcel in) {
        mKey = in.readString();
        mFunction = in.readString();
        mCompareValue = in.readInt();
        mOperator = in.readString();
        mLogicalType = in.readString();
    }

    public static final Creator<TemplateSetEvaluatorExpression> CREATOR = new Creator<TemplateSetEvaluatorExpression>() {
        public TemplateSetEvaluatorExpression createFromParcel(Parcel source) {
            return new TemplateSetEvaluatorExpression(source);
        }

        public TemplateSetEvaluatorExpression[] newArray(int size) {
            return new TemplateSetEvaluatorExpression[size];
        }

    };

    /**
     * Debug text only; the int compare value is printed in quotes like the string fields.
     */
    @Override
    public String toString() {
        return "TemplateSetEvaluatorExpression{" +
                "mKey='" + mKey + '\'' +
                ", mFunction='" + mFunction + '\'' +
                ", mCompareValue='" + mCompareValue + '\'' +
                ", mOperator='" + mOperator + '\'' +
                ", mLogicalType='" + mLogicalType + '\'' +
                '}';
    }
}

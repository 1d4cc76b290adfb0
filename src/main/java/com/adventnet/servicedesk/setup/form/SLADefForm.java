/*
 * Carries the values submitted from an SLA definition page into and out of a Struts action. It
 * does this through about one hundred private fields, nearly all String, each behind a one-line
 * getter or setter. Struts fills the form by calling the setter whose name matches each request
 * parameter, so a field keeps its initial value (null, or FALSE for the two Boolean overrides)
 * when its parameter is not sent. No method parses, trims, validates or relates the values:
 * durations, dates and IDs are kept as the raw text submitted. Several fields come in numbered
 * sets, 0 to 4 and 1 to 20, whose members are linked only by their suffix.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;
import java.util.logging.Logger;

/**
 * Extends ActionForm without overriding validate or reset, so the inherited defaults apply:
 * validate reports no errors and reset clears nothing before the next population of the same
 * instance.
 */
public class SLADefForm extends ActionForm {

    /**
     * Private and static, so it is shared by all instances and distinct from any logger a
     * superclass declares; its name is the fully qualified class name.
     */
    private static Logger logger = Logger.getLogger(SLADefForm.class.getName());

    /**
     * IDs here are Strings, so a submitted "0", "" or "abc" is stored exactly as sent; this class
     * never turns them into numbers.
     */
    private String accountID = null;
    /**
     * addAndAddNew, addButton, cancel, updateButton and updateAndAddNew each hold only the text of
     * a parameter of that name, or null; nothing here decides which one counts when several are
     * non-null.
     */
    private String addAndAddNew = null;
    private String addButton = null;
    /**
     * Kept as the submitted text with no restriction on its value.
     */
    private String andor = null;
    private String assetID = null;
    private String cancel = null;
    /**
     * Same rule as the other IDs: raw text, null when absent.
     */
    private String categoryID = null;
    /**
     * An unchecked HTML checkbox sends no parameter, so its setter is not called; because reset is
     * not overridden, a form instance reused across requests keeps the earlier value rather than
     * returning to null.
     */
    private String checkbox0 = null;
    private String checkbox1 = null;
    private String checkbox2 = null;
    private String checkbox3 = null;
    private String checkbox4 = null;
    /**
     * One opaque string; this class never splits it into parts.
     */
    private String colList = null;
    private String comments = null;
    private String departmentID = null;
    private String divToShow = null;
    /**
     * Due-by time is split into three independent strings with no carry or range check: dueByDays
     * "1" with dueByHours "25" is stored as "1" and "25", not normalized to 2 days 1 hour.
     */
    private String dueByDays = null;
    private String dueByHours = null;
    private String dueByMinutes = null;
    /**
     * Escalation data comes as five numbered slots, 0 to 4. Fields ending in the same digit
     * (checkboxN, escalateAfterDaysN, escalateAfterHoursN, escalateAfterMinutesN, escalateBeforeN,
     * notifyListN, selectedN) belong together only by that suffix, so a sixth slot would need a
     * new field and accessors in every one of these groups.
     */
    private String escalateAfterDays0 = null;
    private String escalateAfterDays1 = null;
    private String escalateAfterDays2 = null;
    private String escalateAfterDays3 = null;
    private String escalateAfterDays4 = null;
    private String escalateAfterHours0 = null;
    private String escalateAfterHours1 = null;
    private String escalateAfterHours2 = null;
    private String escalateAfterHours3 = null;
    private String escalateAfterHours4 = null;
    private String escalateAfterMinutes0 = null;
    private String escalateAfterMinutes1 = null;
    private String escalateAfterMinutes2 = null;
    private String escalateAfterMinutes3 = null;
    private String escalateAfterMinutes4 = null;
    /**
     * A String, not a Boolean, so its meaning depends on the exact text the page submits.
     */
    private String escalateBefore0 = null;
    private String escalateBefore1 = null;
    private String escalateBefore2 = null;
    private String escalateBefore3 = null;
    private String escalateBefore4 = null;
    /**
     * The fr* duration has the same shape and rules as dueBy* but is kept apart; setting one set
     * never touches the other.
     */
    private String frDueByDays = null;
    private String frDueByHours = null;
    private String frDueByMinutes = null;
    /**
     * Held as text like the others, so a value such as "true" is not converted to a Boolean here.
     */
    private String frEnabled = null;
    /**
     * fromDate and toDate are raw text; no parsing, format check or check that fromDate is not
     * after toDate happens here.
     */
    private String fromDate = null;
    /**
     * A String flag, so "false" and null are distinct states for any code that tests it.
     */
    private String isDeleted = null;
    private String levelID = null;
    /**
     * Each notifyListN is one string for its slot; the class never splits it into items.
     */
    private String notifyList0 = null;
    private String notifyList1 = null;
    private String notifyList2 = null;
    private String notifyList3 = null;
    private String notifyList4 = null;
    /**
     * Starts as Boolean.FALSE rather than null, so getOverrideHolidays returns FALSE when no
     * parameter arrived, unless null was passed to the Boolean setter.
     */
    private Boolean overrideHolidays = Boolean.FALSE;
    /**
     * Unlike the two Boolean overrides beside it, this one is a String starting at null, so an
     * absent value reads back as null, not FALSE.
     */
    private String overrideOperatingHours = null;
    /**
     * Same default rule as overrideHolidays: FALSE until a setter changes it.
     */
    private Boolean overrideWeekends = Boolean.FALSE;
    private String priorityID = null;
    /**
     * rowNameN and rowValN for N from 1 to 20 pair by suffix. They are declared in text order (1,
     * 10, 11 … 19, 2, 20, 3 …), which has no effect in Java; each is an independent field.
     */
    private String rowName1 = null;
    private String rowName10 = null;
    private String rowName11 = null;
    private String rowName12 = null;
    private String rowName13 = null;
    private String rowName14 = null;
    private String rowName15 = null;
    private String rowName16 = null;
    private String rowName17 = null;
    private String rowName18 = null;
    private String rowName19 = null;
    private String rowName2 = null;
    private String rowName20 = null;
    private String rowName3 = null;
    private String rowName4 = null;
    private String rowName5 = null;
    private String rowName6 = null;
    private String rowName7 = null;
    private String rowName8 = null;
    private String rowName9 = null;
    /**
     * A value set for index 7 is read back only through getRowVal7; no array or lookup by number
     * exists.
     */
    private String rowVal1 = null;
    private String rowVal10 = null;
    private String rowVal11 = null;
    private String rowVal12 = null;
    private String rowVal13 = null;
    private String rowVal14 = null;
    private String rowVal15 = null;
    private String rowVal16 = null;
    private String rowVal17 = null;
    private String rowVal18 = null;
    private String rowVal19 = null;
    private String rowVal2 = null;
    private String rowVal20 = null;
    private String rowVal3 = null;
    private String rowVal4 = null;
    private String rowVal5 = null;
    private String rowVal6 = null;
    private String rowVal7 = null;
    private String rowVal8 = null;
    private String rowVal9 = null;
    /**
     * A plain string; the class gives it no structure and never reorders anything itself.
     */
    private String saveOrder = null;
    /**
     * selectedN holds the raw text for slot N; it is separate from checkboxN with the same digit,
     * and nothing keeps the two in step.
     */
    private String selected0 = null;
    private String selected1 = null;
    private String selected2 = null;
    private String selected3 = null;
    private String selected4 = null;
    /**
     * String here, while TaskTemplateForm keeps a Long siteID; the property names also differ in
     * case ("siteId" versus "siteID"), so each request parameter must match its own form exactly.
     */
    private String siteId = null;
    /**
     * slaID and slaName are raw strings that stay null until their parameters arrive.
     */
    private String slaID = null;
    private String slaName = null;
    private String supportPlanID = null;
    private String toDate = null;
    private String updateAndAddNew = null;
    private String updateButton = null;
    private String userID = null;

    /**
     * Together with its setter this defines the property "addAndAddNew"; JavaBeans naming matches
     * it to a request parameter of exactly that name.
     */
    public String getAddAndAddNew() {
        return addAndAddNew;
    }

    /**
     * Overwrites any earlier value; a second call with null clears it.
     */
    public void setAddAndAddNew(String addAndAddNew) {
        this.addAndAddNew = addAndAddNew;
    }

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getAndor() {
        return andor;
    }

    public void setAndor(String andor) {
        this.andor = andor;
    }

    /**
     * Returns null unless a parameter named cancel arrived.
     */
    public String getCancel() {
        return cancel;
    }

    /**
     * Returns null, not an empty string, for a checkbox never sent to a fresh form instance.
     */
    public String getCheckbox0() {
        return checkbox0;
    }

    public String getCheckbox1() {
        return checkbox1;
    }

    public String getCheckbox2() {
        return checkbox2;
    }

    public String getCheckbox3() {
        return checkbox3;
    }

    public String getCheckbox4() {
        return checkbox4;
    }

    public String getColList() {
        return colList;
    }

    /**
     * Stores the whole string unchanged, however many entries it may list.
     */
    public void setColList(String colList) {
        this.colList = colList;
    }

    public String getComments() {
        return comments;
    }

    /**
     * Returns the text as submitted, e.g. " 2" with its leading space, or null; nothing here trims
     * or parses it.
     */
    public String getDueByDays() {
        return dueByDays;
    }

    public String getDueByHours() {
        return dueByHours;
    }

    public String getDueByMinutes() {
        return dueByMinutes;
    }

    public String getEscalateAfterDays0() {
        return escalateAfterDays0;
    }

    public String getEscalateAfterDays1() {
        return escalateAfterDays1;
    }

    public String getEscalateAfterDays2() {
        return escalateAfterDays2;
    }

    public String getEscalateAfterDays3() {
        return escalateAfterDays3;
    }

    public String getEscalateAfterDays4() {
        return escalateAfterDays4;
    }

    public String getEscalateAfterHours0() {
        return escalateAfterHours0;
    }

    public String getEscalateAfterHours1() {
        return escalateAfterHours1;
    }

    public String getEscalateAfterHours2() {
        return escalateAfterHours2;
    }

    public String getEscalateAfterHours3() {
        return escalateAfterHours3;
    }

    public String getEscalateAfterHours4() {
        return escalateAfterHours4;
    }

    public String getEscalateAfterMinutes0() {
        return escalateAfterMinutes0;
    }

    public String getEscalateAfterMinutes1() {
        return escalateAfterMinutes1;
    }

    public String getEscalateAfterMinutes2() {
        return escalateAfterMinutes2;
    }

    public String getEscalateAfterMinutes3() {
        return escalateAfterMinutes3;
    }

    public String getEscalateAfterMinutes4() {
        return escalateAfterMinutes4;
    }

    public String getEscalateBefore0() {
        return escalateBefore0;
    }

    public String getEscalateBefore1() {
        return escalateBefore1;
    }

    public String getEscalateBefore2() {
        return escalateBefore2;
    }

    public String getEscalateBefore3() {
        return escalateBefore3;
    }

    public String getEscalateBefore4() {
        return escalateBefore4;
    }

    public String getFrDueByDays() {
        return frDueByDays;
    }

    public String getFrDueByHours() {
        return frDueByHours;
    }

    public String getFrDueByMinutes() {
        return frDueByMinutes;
    }

    /**
     * Returns the String flag unchanged, so "TRUE" and "true" are different values to any
     * case-sensitive comparison.
     */
    public String getIsDeleted() {
        return isDeleted;
    }

    public String getNotifyList0() {
        return notifyList0;
    }

    public String getNotifyList1() {
        return notifyList1;
    }

    public String getNotifyList2() {
        return notifyList2;
    }

    public String getNotifyList3() {
        return notifyList3;
    }

    public String getNotifyList4() {
        return notifyList4;
    }

    /**
     * Can return null only after setOverrideHolidays(Boolean) was called with null; otherwise it
     * is TRUE or FALSE.
     */
    public Boolean getOverrideHolidays() {
        return overrideHolidays;
    }

    public String getOverrideOperatingHours() {
        return overrideOperatingHours;
    }

    public Boolean getOverrideWeekends() {
        return overrideWeekends;
    }

    /**
     * Getters exist for rowVal1 to rowVal20, so each stored value can be read back by its property
     * name.
     */
    public String getRowVal1() {
        return rowVal1;
    }

    public String getRowVal10() {
        return rowVal10;
    }

    public String getRowVal11() {
        return rowVal11;
    }

    public String getRowVal12() {
        return rowVal12;
    }

    public String getRowVal13() {
        return rowVal13;
    }

    public String getRowVal14() {
        return rowVal14;
    }

    public String getRowVal15() {
        return rowVal15;
    }

    public String getRowVal16() {
        return rowVal16;
    }

    public String getRowVal17() {
        return rowVal17;
    }

    public String getRowVal18() {
        return rowVal18;
    }

    public String getRowVal19() {
        return rowVal19;
    }

    public String getRowVal2() {
        return rowVal2;
    }

    public String getRowVal20() {
        return rowVal20;
    }

    public String getRowVal3() {
        return rowVal3;
    }

    public String getRowVal4() {
        return rowVal4;
    }

    public String getRowVal5() {
        return rowVal5;
    }

    public String getRowVal6() {
        return rowVal6;
    }

    public String getRowVal7() {
        return rowVal7;
    }

    public String getRowVal8() {
        return rowVal8;
    }

    public String getRowVal9() {
        return rowVal9;
    }

    public String getSaveOrder() {
        return saveOrder;
    }

    public String getSelected0() {
        return selected0;
    }

    public String getSelected1() {
        return selected1;
    }

    public String getSelected2() {
        return selected2;
    }

    public String getSelected3() {
        return selected3;
    }

    public String getSelected4() {
        return selected4;
    }

    public String getSiteId() {
        return siteId;
    }

    /**
     * By JavaBeans naming, getSlaID and setSlaID define the property "slaID", so the parameter
     * must be slaID, not slaId.
     */
    public String getSlaID() {
        return slaID;
    }

    public String getSlaName() {
        return slaName;
    }

    public String getUpdateAndAddNew() {
        return updateAndAddNew;
    }

    public void setUpdateAndAddNew(String updateAndAddNew) {
        this.updateAndAddNew = updateAndAddNew;
    }

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public void setAssetID(String assetID) {
        this.assetID = assetID;
    }

    /**
     * Any submitted value, even an empty string, makes cancel non-null.
     */
    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    /**
     * Stores whatever text the checkbox submits; an empty string is kept and differs from null.
     */
    public void setCheckbox0(String checkbox0) {
        this.checkbox0 = checkbox0;
    }

    public void setCheckbox1(String checkbox1) {
        this.checkbox1 = checkbox1;
    }

    public void setCheckbox2(String checkbox2) {
        this.checkbox2 = checkbox2;
    }

    public void setCheckbox3(String checkbox3) {
        this.checkbox3 = checkbox3;
    }

    public void setCheckbox4(String checkbox4) {
        this.checkbox4 = checkbox4;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDepartmentID(String departmentID) {
        this.departmentID = departmentID;
    }

    public void setDivToShow(String divToShow) {
        this.divToShow = divToShow;
    }

    /**
     * Accepts any text, including negatives or non-numbers, without complaint.
     */
    public void setDueByDays(String dueByDays) {
        this.dueByDays = dueByDays;
    }

    public void setDueByHours(String dueByHours) {
        this.dueByHours = dueByHours;
    }

    public void setDueByMinutes(String dueByMinutes) {
        this.dueByMinutes = dueByMinutes;
    }

    public void setEscalateAfterDays0(String escalateAfterDays0) {
        this.escalateAfterDays0 = escalateAfterDays0;
    }

    public void setEscalateAfterDays1(String escalateAfterDays1) {
        this.escalateAfterDays1 = escalateAfterDays1;
    }

    public void setEscalateAfterDays2(String escalateAfterDays2) {
        this.escalateAfterDays2 = escalateAfterDays2;
    }

    public void setEscalateAfterDays3(String escalateAfterDays3) {
        this.escalateAfterDays3 = escalateAfterDays3;
    }

    public void setEscalateAfterDays4(String escalateAfterDays4) {
        this.escalateAfterDays4 = escalateAfterDays4;
    }

    public void setEscalateAfterHours0(String escalateAfterHours0) {
        this.escalateAfterHours0 = escalateAfterHours0;
    }

    public void setEscalateAfterHours1(String escalateAfterHours1) {
        this.escalateAfterHours1 = escalateAfterHours1;
    }

    public void setEscalateAfterHours2(String escalateAfterHours2) {
        this.escalateAfterHours2 = escalateAfterHours2;
    }

    public void setEscalateAfterHours3(String escalateAfterHours3) {
        this.escalateAfterHours3 = escalateAfterHours3;
    }

    public void setEscalateAfterHours4(String escalateAfterHours4) {
        this.escalateAfterHours4 = escalateAfterHours4;
    }

    public void setEscalateAfterMinutes0(String escalateAfterMinutes0) {
        this.escalateAfterMinutes0 = escalateAfterMinutes0;
    }

    public void setEscalateAfterMinutes1(String escalateAfterMinutes1) {
        this.escalateAfterMinutes1 = escalateAfterMinutes1;
    }

    public void setEscalateAfterMinutes2(String escalateAfterMinutes2) {
        this.escalateAfterMinutes2 = escalateAfterMinutes2;
    }

    public void setEscalateAfterMinutes3(String escalateAfterMinutes3) {
        this.escalateAfterMinutes3 = escalateAfterMinutes3;
    }

    public void setEscalateAfterMinutes4(String escalateAfterMinutes4) {
        this.escalateAfterMinutes4 = escalateAfterMinutes4;
    }

    public void setEscalateBefore0(String escalateBefore0) {
        this.escalateBefore0 = escalateBefore0;
    }

    public void setEscalateBefore1(String escalateBefore1) {
        this.escalateBefore1 = escalateBefore1;
    }

    public void setEscalateBefore2(String escalateBefore2) {
        this.escalateBefore2 = escalateBefore2;
    }

    public void setEscalateBefore3(String escalateBefore3) {
        this.escalateBefore3 = escalateBefore3;
    }

    public void setEscalateBefore4(String escalateBefore4) {
        this.escalateBefore4 = escalateBefore4;
    }

    /**
     * Independent of setDueByDays; the two day counts are never compared.
     */
    public void setFrDueByDays(String frDueByDays) {
        this.frDueByDays = frDueByDays;
    }

    public void setFrDueByHours(String frDueByHours) {
        this.frDueByHours = frDueByHours;
    }

    public void setFrDueByMinutes(String frDueByMinutes) {
        this.frDueByMinutes = frDueByMinutes;
    }

    public void setFrEnabled(String frEnabled) {
        this.frEnabled = frEnabled;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setLevelID(String levelID) {
        this.levelID = levelID;
    }

    /**
     * Each setNotifyListN writes only its own slot.
     */
    public void setNotifyList0(String notifyList0) {
        this.notifyList0 = notifyList0;
    }

    public void setNotifyList1(String notifyList1) {
        this.notifyList1 = notifyList1;
    }

    public void setNotifyList2(String notifyList2) {
        this.notifyList2 = notifyList2;
    }

    public void setNotifyList3(String notifyList3) {
        this.notifyList3 = notifyList3;
    }

    public void setNotifyList4(String notifyList4) {
        this.notifyList4 = notifyList4;
    }

    /**
     * Accepts null, which replaces the FALSE default, so getOverrideHolidays can then return null.
     */
    public void setOverrideHolidays(Boolean overrideHolidays) {
        this.overrideHolidays = overrideHolidays;
    }

    /**
     * The primitive overload autoboxes, so after it the field is Boolean.TRUE or Boolean.FALSE and
     * never null; e.g. setOverrideHolidays(true) makes getOverrideHolidays() return TRUE.
     */
    public void setOverrideHolidays(boolean overrideHolidays) {
        this.overrideHolidays = overrideHolidays;
    }

    public void setOverrideOperatingHours(String overrideOperatingHours) {
        this.overrideOperatingHours = overrideOperatingHours;
    }

    /**
     * Boolean overload: same null rule as setOverrideHolidays(Boolean).
     */
    public void setOverrideWeekends(Boolean overrideWeekends) {
        this.overrideWeekends = overrideWeekends;
    }

    /**
     * Primitive overload: autoboxes, so the field cannot become null through this path.
     */
    public void setOverrideWeekends(boolean overrideWeekends) {
        this.overrideWeekends = overrideWeekends;
    }

    public void setPriorityID(String priorityID) {
        this.priorityID = priorityID;
    }

    /**
     * Sets the name half of pair 1; the value half comes separately through setRowVal1, and
     * neither call checks the other.
     */
    public void setRowName1(String rowName1) {
        this.rowName1 = rowName1;
    }

    public void setRowName10(String rowName10) {
        this.rowName10 = rowName10;
    }

    public void setRowName11(String rowName11) {
        this.rowName11 = rowName11;
    }

    public void setRowName12(String rowName12) {
        this.rowName12 = rowName12;
    }

    public void setRowName13(String rowName13) {
        this.rowName13 = rowName13;
    }

    public void setRowName14(String rowName14) {
        this.rowName14 = rowName14;
    }

    public void setRowName15(String rowName15) {
        this.rowName15 = rowName15;
    }

    public void setRowName16(String rowName16) {
        this.rowName16 = rowName16;
    }

    public void setRowName17(String rowName17) {
        this.rowName17 = rowName17;
    }

    public void setRowName18(String rowName18) {
        this.rowName18 = rowName18;
    }

    public void setRowName19(String rowName19) {
        this.rowName19 = rowName19;
    }

    public void setRowName2(String rowName2) {
        this.rowName2 = rowName2;
    }

    public void setRowName20(String rowName20) {
        this.rowName20 = rowName20;
    }

    public void setRowName3(String rowName3) {
        this.rowName3 = rowName3;
    }

    public void setRowName4(String rowName4) {
        this.rowName4 = rowName4;
    }

    public void setRowName5(String rowName5) {
        this.rowName5 = rowName5;
    }

    public void setRowName6(String rowName6) {
        this.rowName6 = rowName6;
    }

    public void setRowName7(String rowName7) {
        this.rowName7 = rowName7;
    }

    public void setRowName8(String rowName8) {
        this.rowName8 = rowName8;
    }

    public void setRowName9(String rowName9) {
        this.rowName9 = rowName9;
    }

    /**
     * Sets the value half of pair 1; setting rowVal1 without rowName1, or the reverse, is allowed.
     */
    public void setRowVal1(String rowVal1) {
        this.rowVal1 = rowVal1;
    }

    public void setRowVal10(String rowVal10) {
        this.rowVal10 = rowVal10;
    }

    public void setRowVal11(String rowVal11) {
        this.rowVal11 = rowVal11;
    }

    public void setRowVal12(String rowVal12) {
        this.rowVal12 = rowVal12;
    }

    public void setRowVal13(String rowVal13) {
        this.rowVal13 = rowVal13;
    }

    public void setRowVal14(String rowVal14) {
        this.rowVal14 = rowVal14;
    }

    public void setRowVal15(String rowVal15) {
        this.rowVal15 = rowVal15;
    }

    public void setRowVal16(String rowVal16) {
        this.rowVal16 = rowVal16;
    }

    public void setRowVal17(String rowVal17) {
        this.rowVal17 = rowVal17;
    }

    public void setRowVal18(String rowVal18) {
        this.rowVal18 = rowVal18;
    }

    public void setRowVal19(String rowVal19) {
        this.rowVal19 = rowVal19;
    }

    public void setRowVal2(String rowVal2) {
        this.rowVal2 = rowVal2;
    }

    public void setRowVal20(String rowVal20) {
        this.rowVal20 = rowVal20;
    }

    public void setRowVal3(String rowVal3) {
        this.rowVal3 = rowVal3;
    }

    public void setRowVal4(String rowVal4) {
        this.rowVal4 = rowVal4;
    }

    public void setRowVal5(String rowVal5) {
        this.rowVal5 = rowVal5;
    }

    public void setRowVal6(String rowVal6) {
        this.rowVal6 = rowVal6;
    }

    public void setRowVal7(String rowVal7) {
        this.rowVal7 = rowVal7;
    }

    public void setRowVal8(String rowVal8) {
        this.rowVal8 = rowVal8;
    }

    public void setRowVal9(String rowVal9) {
        this.rowVal9 = rowVal9;
    }

    public void setSaveOrder(String saveOrder) {
        this.saveOrder = saveOrder;
    }

    /**
     * Each setSelectedN writes only its own slot; there is no bulk setter for all five.
     */
    public void setSelected0(String selected0) {
        this.selected0 = selected0;
    }

    public void setSelected1(String selected1) {
        this.selected1 = selected1;
    }

    public void setSelected2(String selected2) {
        this.selected2 = selected2;
    }

    public void setSelected3(String selected3) {
        this.selected3 = selected3;
    }

    public void setSelected4(String selected4) {
        this.selected4 = selected4;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    /**
     * Replaces the id text wholesale; nothing checks it against slaName.
     */
    public void setSlaID(String slaID) {
        this.slaID = slaID;
    }

    public void setSlaName(String slaName) {
        this.slaName = slaName;
    }

    public void setSupportPlanID(String supportPlanID) {
        this.supportPlanID = supportPlanID;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    /**
     * Defines the property "userID"; RequesterDefForm uses "userId" with a Long, so the same kind
     * of id is text here and a number there.
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }
}

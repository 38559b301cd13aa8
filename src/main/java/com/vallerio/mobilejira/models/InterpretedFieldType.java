/*
 * A plain enum of twenty-one constants with no fields, constructors or methods. Each constant
 * carries only its name and its ordinal, from DatePickerField at 0 to UnIdentifiedField at 20.
 */
package com.vallerio.mobilejira.models;

public enum InterpretedFieldType {
	DatePickerField,
	DateTimePickerField,
	MultiSelectField,
	SingleSelectField,
	CascadingSelectField,
	MultiSelectAutoSearchField,
	MultiSelectAutoSearchFieldWithNewOption,
	SingleSelectAutoSearchField,
	AutoSearchFieldWithMultipleSelect,
	AutoSearchFieldWithSingleSelect,
	EditTextField,
	TimetrackingField,
	TextViewField,
	AttachmentField,
	StatusField,
	CommentGroup,
	CommentField,
	ProgressField,
	SubTaskField,
	JobCheckboxField,
	UnIdentifiedField
}

/*
 * Groups entry field types, each group holding a label string resource, a hint resource and an
 * EntryView kind, and answers questions about changing a field from one group to another.
 * canConvert gives a yes or no answer, getCanConvertString gives null or the reason a change is
 * blocked, and getConversionString gives null or a warning about how values will convert or may
 * fail. In each method the constant it is called on is the target and the argument is the source.
 * For a non-null source, getCanConvertString returns a message exactly where canConvert returns
 * false.
 */
package com.garvalio.entry;

import android.content.Context;

import com.garvalio.StringIds;
import com.garvalio.common.EntryType;
import com.garvalio.equation.EntryView;

public enum EntryTypeGroup {
	
	TEXT(StringIds.entry_group_text, StringIds.entry_group_text_hint, EntryView.TEXT),
	INTEGER(StringIds.entry_group_integer, StringIds.entry_group_integer_hint, EntryView.NUMBER),
	NUMBER(StringIds.entry_group_number, StringIds.entry_group_number_hint, EntryView.NUMBER),
	DATE(StringIds.entry_group_date, StringIds.entry_group_date_hint, EntryView.NUMBER),
	TIME(StringIds.entry_group_time, StringIds.entry_group_time_hint, EntryView.NUMBER),
	TIMESTAMP(StringIds.entry_group_timestamp, StringIds.entry_group_timestamp_hint, EntryView.NUMBER),
	CHECKBOX(StringIds.entry_group_checkbox, StringIds.entry_group_checkbox_hint, EntryView.NUMBER),
	SIGNATURE(StringIds.entry_group_signature, StringIds.entry_group_signature_hint, EntryView.NONE),
	PICTURE(StringIds.entry_group_picture, StringIds.entry_group_picture_hint, EntryView.PIC_FIELD);
	
	
	// "this" is the target group, "type" is the group being converted from.
	public boolean canConvert(EntryTypeGroup type) {
		
		// can convert to same type.
		if (type == null || type == this)
			return true;
		
		// Can't convert to Picture or Signature.
		switch (this) {
        	case PICTURE:
        	case SIGNATURE:
        		return false;
        }
		
		// A null source has already counted as allowed, and PICTURE and SIGNATURE targets have
		// returned, so this switch handles the seven other targets; each blocks PICTURE and
		// SIGNATURE sources plus its own incompatible ones, so DATE.canConvert(TIMESTAMP) is true
		// and DATE.canConvert(TIME) is false.
		switch (this) {
		case TIME:
			switch (type) {
			case PICTURE:
			case SIGNATURE:
			case CHECKBOX:
			case DATE:
				return false;
			default:
				return true;
			}
		// A checkbox accepts only TEXT, INTEGER and NUMBER sources besides itself.
		case CHECKBOX:
			switch (type) {
			case PICTURE:
			case SIGNATURE:
			case TIME:
			case TIMESTAMP:
			case DATE:
				return false;
			default:
				return true;
			}
		case TIMESTAMP:
			switch (type) {
			case PICTURE:
			case SIGNATURE:
			case CHECKBOX:
				return false;
			default:
				return true;
			}
		case DATE:
			switch (type) {
			case PICTURE:
			case SIGNATURE:
			case TIME:
			case CHECKBOX:
				return false;
			default:
				return true;
			}
		case TEXT:
		case INTEGER:
		case NUMBER:
			switch (type) {
			case PICTURE:
			case SIGNATURE:
				return false;
			default:
				return true;
			}
		
		// Every current constant returns before this point; it is reached only if a constant is
		// added without a case above.
		default:
			throw new IllegalArgumentException("EntryTypeGroup: canConvert missing.");
		}
		
	}
	 
	/**
	 * Mirrors canConvert as text: null when the change is allowed, otherwise a sentence naming
	 * source and target. A null type reaches a switch on it, which throws NullPointerException,
	 * except for PICTURE and SIGNATURE targets, which return first.
	 */
	public String getCanConvertString(EntryTypeGroup type) {
		// convert to same type.
		if (type == this)
			return null;
		
		// Can't convert to Picture or Signature.
		switch (this) {
        	case PICTURE:
        		return "You cannot convert to a Picture.";
        	case SIGNATURE:
        		return "You cannot convert to a Signature.";
        }
		
		
		
		switch (this) {
        	case TIME:
        		switch (type) {
        		case PICTURE:
            		return "You cannot convert a Picture to a Time.";
            	case SIGNATURE:
            		return "You cannot convert a Signature to a Time.";
        		case CHECKBOX:
        			return "You cannot convert a CheckBox to a Time.";
        		case DATE:
            		return "You cannot convert a Date to a Time.";
        		}
        		// Sources not listed break out here and end at the final null, meaning the change
        		// is allowed.
        		break;
        	case DATE:
        		switch (type) {
        		case PICTURE:
            		return "You cannot convert a Picture to a Date.";
            	case SIGNATURE:
            		return "You cannot convert a Signature to a Date.";
        		case TIME:
        			return "You cannot convert a Time to a Date.";
        		case CHECKBOX:
        			return "You cannot convert a CheckBox to a Date.";
        		}
        		break;
        	case CHECKBOX:
        		switch (type) {
        		case PICTURE:
            		return "You cannot convert a Picture to a CheckBox.";
            	case SIGNATURE:
            		return "You cannot convert a Signature to a CheckBox.";
        		case TIME:
        			return "You cannot convert a Time to a CheckBox.";
        		case TIMESTAMP:
        			return "You cannot convert a Timestamp to a CheckBox.";
        		case DATE:
        			return "You cannot convert a Date to a CheckBox.";
        		}
        		break;
        	case TIMESTAMP:
        		switch (type) {
        		case PICTURE:
            		return "You cannot convert a Picture to a Timestamp.";
            	case SIGNATURE:
            		return "You cannot convert a Signature to a Timestamp.";
        		case CHECKBOX:
        			return "You cannot convert a CheckBox to a Timestamp.";
        		}
        		break;
        	case TEXT:
        		switch (type) {
        		case PICTURE:
            		return "You cannot convert a Picture to Text.";
            	case SIGNATURE:
            		return "You cannot convert a Signature to Text.";
        		}
        		break;
        	case INTEGER:
        	case NUMBER:
        		switch (type) {
        		case PICTURE:
            		return "You cannot convert a Picture to a Number.";
            	case SIGNATURE:
            		return "You cannot convert a Signature to a Number.";
        		}
        		break;
        	default:
        		throw new IllegalArgumentException("EntryTypeGroup: getCanConvertString missing.");
		}
		return null;
	}
	
	/**
	 * Gives null when no warning is needed, "Can't Convert" for blocked pairs with time, date,
	 * checkbox and timestamp targets, and otherwise text on how the values will convert or why
	 * converting may fail. Some messages hold <br> tags for line breaks.
	 */
	public String getConversionString(EntryTypeGroup type, EntryType entryType) {
		// convert to same type.
		if (type == this)
			return null;
		
		// Can't convert to Picture or Signature.
		switch (this) {
        	case PICTURE:
        		return "You cannot Converting to a Picture.";
        	case SIGNATURE:
        		return "You cannot Converting to a Signature.";
        }
		
		
		
		switch (this) {
        	case TIME:
        		switch (type) {
        		case PICTURE:
            	case SIGNATURE:
        		case CHECKBOX:
        		case DATE:
        			return "Can't Convert";
        		// TIME never reaches this case because the same-type check returned first; a
        		// timestamp source needs no warning.
        		case TIME:
        		case TIMESTAMP:
        			return null;
        		case TEXT:
        			return "Converting Text to a Time may fail if the text is not a time.<br>The text needs to be in the format HH:MM or HH:MM pm"; 
        		case INTEGER:
                case NUMBER:
                	return "Converting a number to a Time may fail if the number is not the minutes in the day.";
        		}
        		break;
        	case DATE:
        		switch (type) {
        		case PICTURE:
            	case SIGNATURE:
        		case TIME:
        		case CHECKBOX:
        			return "Can't Convert";
        		case TIMESTAMP:
        			return null;
        		case TEXT:
        			return "Converting Text to a Date may fail if the text is not a date.<br>The text needs to be in the same date format as the date field.";
        		case INTEGER:
                case NUMBER:
        			return "Converting a number to a Date may fail if the number is not a Julian day.";
                }
        		break;
        	case CHECKBOX:
        		switch (type) {
        		case PICTURE:
            	case SIGNATURE:
        		case TIME:
				case TIMESTAMP:
        		case DATE:
        			return "Can't Convert";
        		case TEXT:
        			return "Converting Text to a Checkbox.<br>Y or positive number = checked otherwise not checked."; 
        		case INTEGER:
                case NUMBER:
        			return "Converting a Number to a Checkbox.<br>0 = false, otherwise checked.";
        		default:
        			return null;
        		}
        	case TIMESTAMP:
        		switch (type) {
        		case PICTURE:
            	case SIGNATURE:
				case CHECKBOX:
        			return "Can't Convert";
        		case TIME:
        			return null;
        		case DATE:
        			return "Converting a Date to Timestamp will set time to Midnight";
        		case TEXT:
                	return "Converting Text to a Time may fail if the text is not a time.<br>The text needs to be in the format MM/DD/YYYY HH:MM or MM/DD/YYYY HH:MM pm"; 
            	case INTEGER:
            	case NUMBER:
                	return "Converting a number to a Time may fail if the number is not UTC seconds.";
        		}
        		break;
        	case INTEGER:
        	case NUMBER:
        		switch (type) {
        		case PICTURE:
            		return "You cannot Converting a Picture to a Number.";
            	case SIGNATURE:
            		return "You cannot Converting a Signature to a Number.";
        		case TIME:
        			return "Converting a Time to a Number will convert as the minutes in the day.";
        		case CHECKBOX:
        			return "Converting a Checkbox to a Number will convert as 0 or 1.";
        		case TIMESTAMP:
        			return "Converting a Timestamp to a Number will convert as UTC seconds.";
        		case DATE:
        			return "Converting a Date to a Number will convert as the Julian day.";
        		case TEXT:
        			return "Converting Text to a Number may fail if the text is not a number.";
        		// INTEGER and NUMBER convert to each other without a warning, so
        		// NUMBER.getConversionString(INTEGER) is null.
        		case INTEGER:
                case NUMBER:
        			return null;
        		}
        		break;
        	// A text target gives no warning for any source.
        	case TEXT:
        		return null;
		
		}
		// Each target and source pair above returns, so this is reached only if a constant is
		// added without a case.
		throw new IllegalArgumentException("EntryTypeGroup: getConversionString missing.");
	}


	/**
	 * String resource ids: labelRes is resolved by getLabel, while hintRes is handed out as a raw
	 * id by getHintRes and getHelpRes.
	 */
	private final int labelRes;
	private final int hintRes;
    /**
     * The EntryView kind the group's fields use; DATE, TIME, TIMESTAMP and CHECKBOX share NUMBER
     * with the numeric groups.
     */
    private final EntryView fieldType;
    
    private EntryTypeGroup(int label, int hint, EntryView entryView) {
        labelRes = label;
        hintRes = hint;
        fieldType = entryView;
    }

    public int getHintRes() {
		return hintRes;
	}

    /** The help of the group's formats: its hint text. */
    public int getHelpRes() {
        // Returns the same id as getHintRes, so the two accessors never differ.
        return hintRes;
    }

	/**
	 * Resolves the label through the given Context, so the text follows that context's resources
	 * and locale.
	 */
	public String getLabel(Context context) {
    	return context.getString(labelRes);
    }
    
    public EntryView getFieldType() {
        return fieldType;
    }

    /** Null when a value of the group can stand where this group is expected, else why it cannot. */
    public String formatFor(EntryTypeGroup group) {
        // The argument is the source and this group the target, so INTEGER.formatFor(DATE) is null
        // while DATE.formatFor(TIME) returns the Time-to-Date message.
        return getCanConvertString(group);
    }
    
}

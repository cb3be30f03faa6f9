package com.calrotec.flipGui;

import com.calrotec.flip.IspException;
import com.calrotec.util.ApplicationSupport;

import javax.swing.JTextArea;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Filter used by the buffer editor to deal with Keyboard interaction in order
 * to give an updated ascii value
 */

class BufferEditFilter extends DocumentFilter {
    private BufEditDlg bufEditDlg;
    // length insertion
    private static int m_CharCount = 0; 

    /**
     * Constructor 
     */
    public BufferEditFilter(BufEditDlg bufEditDlg) {
        this.bufEditDlg = bufEditDlg;
    }
    
    /**
     * Reset character count
     */
    public static void resetCharCount()
    {
        // The count is static and shared by every filter instance, so this reset clears the
        // half-typed byte state for all of them.
        m_CharCount = 0;
    }
    
    /**
     * Indicates if user is actively editing a byte
     * When the user types a 1st hex nibble, editing is set to true
     * When the user types a 2nd hex nibble, editing is set to false
     * @return true if we are editing, false otherwise
     */
    public static boolean isEditing()
    {
        // True only between the two keystrokes of a byte: performReplacement sets the count to 1
        // after the first hex digit and back to 0 after the second.
        if (m_CharCount == 1)
            return true;
        else
            return false;
    }
    
    /**
     * Override insert to deal with upper case
     * @param fb the bypass FilterBypass object
     * @param offset the offset
     * @param string the string to insert
     * @param attr the attribute set.
     * @throws BadLocationException
     */

    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) 
        throws BadLocationException {
        // insertion at the very start of the document is ignored
        if (offset == 0) {
	    return;
        }
        
        // if another character than hex digit remove it
        if (string.matches("[0-9a-fA-F]")) {
          // The whole string must be exactly one hex digit, so multi-character input is dropped;
          // accepted digits are stored in upper case.
          super.insertString(fb, offset, string.toUpperCase(), attr);
        }
    }
    
    /**
     * Override remove so that no character can be removed
     * @param fb the bypass FilterBypass object
     * @param offset the offset
     * @param length the number of character to remove
     * @throws BadLocationException
     */
    public void remove(FilterBypass fb, int offset, int length) 
        throws BadLocationException {
        
    }
    /**
     * Override replace to modify modified character
     * @param fb the bypass FilterBypass object
     * @param offset the offset
     * @param length the number of characters to replace
     * @param string the replacing string
     * @param attr the attribute set.
     * @throws BadLocationException
     */         
    public void replace(FilterBypass fb, int offset, int length, String string, 
        AttributeSet attr) throws BadLocationException
    {   
        // Assumed line layout: 8 address columns, 16 bytes of 3 columns each (48), 1 separator and
        // 16 ASCII columns, which is 73 characters, plus a newline on every line but the last.
        JTextArea jta = bufEditDlg.getTextArea();
        int lineCount = jta.getLineCount();
        int currLine = jta.getLineOfOffset(offset);
        int modulo; 

        if (currLine == lineCount - 1) {
            modulo = 73; 
        } else {
            modulo = 74;
        }
         
        // The end offset within the line gives the width of a short last line. For example, a
        // last line with 5 bytes ends at 8 + 48 + 1 + 5 = 62, so 62 - 58 + 1 = 5 bytes; with 1
        // byte it ends at 58. A full line is 74 long (73 the last), which gives 0 and the default
        // of 16.
        int currLineNotComplete = (jta.getLineEndOffset(currLine) - currLine * 74) % modulo;
        int nbBytesCurrLine = 0; 
        
        if (currLineNotComplete >= 58) {
			nbBytesCurrLine = currLineNotComplete - 58 + 1;
        } else {
            nbBytesCurrLine = 16;
        }
                
        // This is the first offset past the line's hex area; for a full line 0 it is 8 + 48 = 56.
        int offsetHi = 8 + nbBytesCurrLine * 3 + currLine * 74;
        
        if ((offset - currLine * 74 >= 8) && (offset < offsetHi) && string.matches("[0-9a-fA-F]")) { // only hex digits within Hex data
            performReplacement(fb, offset, string, attr);
        } else { 

            // Anything else is discarded, and the caret returns to the first hex digit of the
            // line, for example 82 on line 1.
            jta.setCaretPosition(currLine * 74 + 8); 
        }
    }
    
    /**
     * Replacement performed in a separate method
     * @param fb the bypass FilterBypass object
     * @param offset the offset
     * @param string the inserted string
     * @param attr the attributes
     * 
     */
    private void performReplacement(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) {
        
    	// A byte takes two keystrokes, tracked by m_CharCount, and digits shift in from the right.
    	// At in-line offset 11, key "A" over "00" gives "0A" with the caret at 13. Key "B" then
    	// gives "AB" and the caret moves to 14, the next byte.
    	int byteIndex = 0;
        String sAscii = "";
        
        try {
            JTextArea jta = bufEditDlg.getTextArea();
            int currLine = jta.getLineOfOffset(offset);
            int currLineStartPos = jta.getLineStartOffset(currLine);
            int offSetInCurrLine = offset - currLineStartPos; 
            // The byte whose columns hold the caret is edited: the first digit is typed at its
            // start, the second 2 columns further on.
            offset += 2 * m_CharCount - (offSetInCurrLine - 8) % 3;
            offSetInCurrLine = offset - currLineStartPos;
            
            if (m_CharCount == 0) {
                /* replace character on the Hex side */
                super.replace(fb, offset + 1, 1, string.toUpperCase(), attr); 
                // In-line offset 11 gives (11 - 8) / 3 = 1; the matching ASCII column is at line
                // start + 57 + 1.
                byteIndex = (offSetInCurrLine - 8) / 3;
                sAscii += data2char (Integer.parseInt(jta.getText(offset, 2), 16));
    	        int replacePos = currLineStartPos + 8 + 48 + 1 + byteIndex;
    	        // update also the ascii part
    	        bufEditDlg.removeDocListener();
                m_CharCount++;
                super.replace(fb, replacePos, 1, sAscii, attr);
                bufEditDlg.addDocListener();
                /* Move position to next character to modify */
                jta.setCaretPosition(offset + 2);
           } else { 
                /* Two characters have been added */
                String rplce = jta.getText(offset - 1, 1);
                /* Do Passthough */
                bufEditDlg.removeDocListener();
                super.replace(fb, offset - 2, 1, rplce, attr);
                bufEditDlg.addDocListener();
                /* do the replacement */
                super.replace(fb, offset - 1, 1, string.toUpperCase(), attr); 
                // The caret now sits two columns past the byte start, hence 10: offset 13 gives
                // (13 - 10) / 3 = 1, the same byte.
                byteIndex = (offSetInCurrLine - 10) / 3;
                sAscii += data2char (Integer.parseInt(jta.getText(offset - 2, 2), 16));
                int replacePos = currLineStartPos + 8 + 48 + 1 + byteIndex;
                // update also the ascii part
                bufEditDlg.removeDocListener();
                super.replace(fb, replacePos, 1, sAscii, attr);
                bufEditDlg.addDocListener();
                jta.setCaretPosition(offset + 1); 
                m_CharCount = 0;
    		}
        } catch (NumberFormatException ex) {
            // Writes made before the failure stay in the document.
            IspException ispException = new IspException(null, "error", ex.getMessage(), false);
            ispException.popupDialog();
            ApplicationSupport.showStatus(" ");
    
        } catch (BadLocationException ex) {
            IspException ispException = new IspException(null, "error", ex.getMessage(), false);
            ispException.popupDialog();
            ApplicationSupport.showStatus(" ");
        }
    }
    /**
     * return a printable ascii character from a data value.
     * @param data an integer data value
     */

    private static char data2char (int data) {
        // Only printable ASCII from 32 to 126 is shown as is; any other value becomes '.'.
        if (data < 32 || data >= 127) return '.';
        else return (char) data;
    }
   
}

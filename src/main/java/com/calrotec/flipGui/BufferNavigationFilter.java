package com.calrotec.flipGui;

import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;

/**
 * BufferNavigationFilter Filter class extends NavigationFilter 
 * Override the previous and next navigation filters to deal with edition error
 * Expected key input are hexadecimal numbers (0 to 9, a to f, A to F), control characters 
 * and arrows key for navigation.
 * This method is used by the buffer editor for key navigation 
 */
class BufferNavigationFilter extends NavigationFilter { 
    private BufEditDlg bufEditDlg; 
    
    /**
     * Constructor
     * @param bufEditDlg Dialog used to edit the buffer
     */
    public BufferNavigationFilter(BufEditDlg bufEditDlg) {
        this.bufEditDlg = bufEditDlg;
    }
    
    /**
     * Override setDot to filter navigation in the Hex side
     * @param fb the bypass FilterBypass object
     * @param dot the new dot position
     * @param bias the bias of the character at the dot
     */
    public void setDot(FilterBypass fb, int dot, Position.Bias bias) { 
        // Keeps the caret inside the hex area; the byte count of the line is computed as in
        // BufferEditFilter.replace.
        try { 
            int posLimit = 0;
            
            int lineCount = bufEditDlg.getTextArea().getLineCount();
            int currLine = bufEditDlg.getTextArea().getLineOfOffset(dot);
            int modulo; 
            if (currLine == lineCount - 1) {
                modulo = 73; 
            } else {
                modulo = 74;
            }
            
            int currLineNotComplete = (bufEditDlg.getTextArea().getLineEndOffset(currLine) - currLine * 74) % modulo;
            int nbBytesCurrLine = 0; 
            
            
            if (currLineNotComplete >= 58) {
                nbBytesCurrLine = currLineNotComplete - 58 + 1;
            } else {
                nbBytesCurrLine = 16;
            }

            int offset = 0;
            if (BufferEditFilter.isEditing())
                offset = 2;
            // This is the first digit of the line's last byte: for a full line 0, 8 + 15 * 3 = 53.
            // While a byte is half typed, the caret sits 2 columns further on, so 55 is still
            // allowed.
            posLimit = 8 + currLine * 74 + ((nbBytesCurrLine -1) * 3);
            if (dot > posLimit + offset) {
                System.out.println("change line >>>>>>>>>>>>>>>");
                // Past the limit, the caret goes one byte beyond the last on the final line, and
                // otherwise to the first hex digit of the next line.
                if (currLine == lineCount - 1)
                    dot = posLimit + 3;
                else
                    dot = bufEditDlg.getTextArea().getLineStartOffset(currLine + 1) + 8;
            }
            fb.setDot(dot, bias); 
        } catch (BadLocationException ex) { 
            System.out.println(ex.getMessage());
            // Offsets that cannot be mapped fall back to 8, the first hex digit of line 0.
            fb.setDot(8, bias); 
        } 
    } 
    
    /**
     * Override moveDot: the dot is moved without filtering
     * @param fb the bypass FilterBypass object
     * @param dot the new dot position
     * @param bias the bias of the character at the dot
     */
    public void moveDot(FilterBypass fb, int dot, Position.Bias bias) { 
        // Selections are not limited to the hex area.
        fb.moveDot(dot, bias); 
    }
    /**
     * Override getNextVisualPositionFrom to filter navigation in the Hex side
     * @param text the JTextArea
     * @param pos the caret offset in terms of chars
     * @param bias the bias of the char position
     * @param direction the direction
     * @param biasRet the bias of the char position after the move
     */
    public int getNextVisualPositionFrom(JTextComponent text, int pos, Position.Bias bias, int direction, Position.Bias[] biasRet) throws BadLocationException {
    
       
        // Any direction other than the four handled below returns 8.
        int nextPos = 8;
        int lineCount = bufEditDlg.getTextArea().getLineCount();
        int currLine = bufEditDlg.getTextArea().getLineOfOffset(pos);
        // A full line 0 ends at 74, so the limit is 54, just past the last byte start of 53.
        int posLimit = bufEditDlg.getTextArea().getLineEndOffset(currLine) - 20;
        int currLineStartPos = bufEditDlg.getTextArea().getLineStartOffset(currLine);
        int offSetInCurrLine = pos - currLineStartPos;     
        switch (direction) { 
            // Vertical moves keep the in-line column.
            case SwingConstants.NORTH : 
                if(currLine > 0) {
                    nextPos = bufEditDlg.getTextArea().getLineStartOffset(currLine - 1) + offSetInCurrLine;
                } else {
                    nextPos = pos;
                }
                break; 
            case SwingConstants.SOUTH : 
                if(currLine < lineCount) {
                    nextPos = bufEditDlg.getTextArea().getLineStartOffset(currLine + 1) + offSetInCurrLine;
                }
                else {
                    nextPos = pos;
                }
                break; 
            case SwingConstants.EAST : 
            	
                // Bytes are 3 columns apart. From 53 on line 0, 56 exceeds 54, so the caret wraps
                // to 74 + 8 = 82.
                if((pos +3) > posLimit) {
                    nextPos = bufEditDlg.getTextArea().getLineStartOffset(currLine + 1) + 8;
                } else {
                    nextPos = pos + 3;
                }
                
                break;
                
            case SwingConstants.WEST : 
                
                if((pos > 8)) {
                    // From the first byte of a line, the caret wraps back to the last byte of the
                    // previous line: 82 - 8 - 21 = 53.
                    if ((currLine > 0) && (pos - currLineStartPos == 8)) {
                        nextPos = pos - 8 - 21;
                    } else {	
                        nextPos = pos - 3;
                    }
                } else {
                    nextPos = pos; 
                }
                break; 
        }
        
        return nextPos;
    } 
}

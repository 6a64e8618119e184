/*
 * Renders OVAL object collection outcomes as rows of a proof table. appendTextToProof turns a
 * result flag into a one-cell row by filling a format string's %s with getObjectProofName, and
 * adds nothing for COMPLETE and INCOMPLETE. appendItemResultToProof adds a two-cell row holding an
 * item's proof text and a state result. The protected getters supply the default format strings
 * and can be overridden to change the wording; the not-collected getter also receives an OVAL
 * check context.
 */
package com.belbeno.assessment.policy.plugin.oval;

import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.framework.plugin.ICheckContext;
import com.belbeno.framework.plugin.oval.IOvalObjectProof;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.result.OvalFlagEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalItem;

/**
 * Proof string format used in OVAL Object.
 */
public abstract class OvalObjectProof implements IOvalObjectProof {

    public void appendTextToProof(Table proof, ICheckContext checkContext, OvalFlagEnumeration resultFlag) {
        // Built on every call, though only the NOT_COLLECTED branch passes it on.
        OvalCheckContext ovalCheckContext = new OvalCheckContext(checkContext, 0);
        TableRow tableRow = new TableRow(null);
        TableCell tableCell = new TableCell();
        String proofString = null;
        // A null flag makes this switch throw NullPointerException before any row reaches the
        // table.
        switch (resultFlag) {
            case COMPLETE:
            case INCOMPLETE:
                // These are valid responses not worth adding to the proof.
                return;
            case ERROR:
                // For example, if getObjectProofName returns file, the row reads: There was an
                // error when evaluating the specified file entry.
                proofString = String.format(getErrorProofString(), getObjectProofName());
                break;
            case NOT_COLLECTED:
                proofString = String.format(getNotCollectedProofString(ovalCheckContext), getObjectProofName());
                break;
            case DOES_NOT_EXIST:
                proofString = String.format(getDoesNotExistProofString(), getObjectProofName());
                break;
            case NOT_APPLICABLE:
                proofString = String.format(getNotApplicableProofString(), getObjectProofName());
                break;
            default:
                // Any other flag gets the unexpected wording instead of being dropped.
                proofString = String.format(getUnexpectedProofString(), getObjectProofName());
                break;
        }

        // Each outcome becomes a row with a single cell, while item results use two cells, so one
        // table can hold rows of both widths.
        tableCell.addChild(new Text(proofString));
        tableRow.addChild(tableCell);
        proof.addChild(tableRow);
    }

    /**
     * Append text to proof based on item of interest.
     */
    public void appendItemResultToProof(Table proof, OvalItem item, String stateResult) {
        TableRow tableRow = new TableRow(null);
        TableCell tableCellItem = new TableCell();
        // The first cell holds the item's own proof text, and the second holds the state result
        // exactly as passed in.
        tableCellItem.addChild(new Text(item.toProof()));
        TableCell tableCellResult = new TableCell();
        tableCellResult.addChild(new Text(stateResult));
        tableRow.addChild(tableCellItem);
        tableRow.addChild(tableCellResult);

        proof.addChild(tableRow);
    }

    protected String getDoesNotExistProofString() {
        return DOES_NOT_EXIST_FORMAT_STRING;
    }

    /**
     * This default ignores the context; an override can use it to vary the message per check.
     */
    protected String getNotCollectedProofString(OvalCheckContext checkContext) {
        return NOT_COLLECTED_FORMAT_STRING;
    }

    protected String getErrorProofString() {
        return ERROR_FORMAT_STRING;
    }

    protected String getNotApplicableProofString() {
        return NOT_APPLICABLE_FORMAT_STRING;
    }

    protected String getUnexpectedProofString() {
        return UNEXPECTED_FORMAT_STRING;
    }

    /**
     * Each format has exactly one %s for the object proof name; an override with a second %s would
     * make String.format throw, because only one argument is passed.
     */
    private static final String DOES_NOT_EXIST_FORMAT_STRING = "The specified %s entry was not found based on given criteria.";
    private static final String NOT_COLLECTED_FORMAT_STRING = "The specified %s entry was decided not to be collected.";
    private static final String ERROR_FORMAT_STRING = "There was an error when evaluating the specified %s entry.";
    private static final String NOT_APPLICABLE_FORMAT_STRING = "The specified %s entry was not applicable to this system.";
    private static final String UNEXPECTED_FORMAT_STRING = "Unexpected result flag returned for OVAL object when attempting to collect %s entry.";
}

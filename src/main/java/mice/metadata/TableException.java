/*
 * Checked exception that carries only a text message; its serialVersionUID is fixed at 1.
 */
package mice.metadata;

public class TableException extends Exception{
    static final long serialVersionUID = 1L;
    
    public TableException(String excDescription){
        super(excDescription);
    }
    
}

package hob.te;

import hob.tools.Member;
import hob.tools.PNode;

/**
* The scheme of the remaining options (scheme type 12).
*/
public class SchOthers extends Scheme
{
    /** Constructor
    */
    public SchOthers(int id, PNode data, Member member)
    {
        super(id, member);
    }
}

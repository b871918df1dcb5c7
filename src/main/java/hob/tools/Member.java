package hob.tools;

/**
* The member a scheme belongs to.
*/
public class Member
{
    /** Logical owner.
    */
    public String lo;

    /** Parent member.
    */
    public Object parent;

    /** Member data.
    */
    public Object data;

    /** Constructor
    */
    public Member(String lo, Object parent, Object data)
    {
        this.lo = lo;
        this.parent = parent;
        this.data = data;
    }
}

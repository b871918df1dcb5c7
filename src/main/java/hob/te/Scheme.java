package hob.te;

import hob.tools.Member;

/**
* What every scheme holds besides its values: its ID and its member.
*/
abstract class Scheme
{
    /** Scheme ID.
    */
    final int id;

    /** Member the scheme belongs to.
    */
    final Member member;

    /** Constructor
    */
    Scheme(int id, Member member)
    {
        this.id = id;
        this.member = member;
    }
}

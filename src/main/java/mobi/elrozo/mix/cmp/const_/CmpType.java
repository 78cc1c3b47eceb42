/*
 * Two enum constants that tell a default type apart from a UMP type.
 */
package mobi.elrozo.mix.cmp.const_;

public enum CmpType {
   CPM_TYPE_DEFAULT,CMP_TYPE_UMP
}

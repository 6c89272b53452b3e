/**
 * Every parameter in this package counts as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package fun.lzy1.c1.client;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Plain holder for three ints, with package access and no behaviour.
 */
class IntTriple
{
    int first, second, third;
}

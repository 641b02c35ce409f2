// Made together with the NodePool; the pool holds it and uses nothing of it.
class Allocator {
}

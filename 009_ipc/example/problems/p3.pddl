(define (problem courier-3) (:domain courier)
  (:objects a b c d - place x y z - parcel)
  (:init (at-courier a) (at x a) (at y b) (at z c))
  (:goal (and (at x d) (at y c) (at z a) (at-courier a))))

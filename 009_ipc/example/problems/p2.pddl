(define (problem courier-2) (:domain courier)
  (:objects a b c - place x y - parcel)
  (:init (at-courier a) (at x a) (at y b))
  (:goal (and (at x c) (at y a) (at-courier b))))
